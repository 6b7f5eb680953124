/*
 * Holds one row of a room occupant list, with its name, affiliation and presence. None of the
 * fields can change after construction.
 */
package com.eldezo.android;

import other.melody.ejabberd.packet.Presence;

// An occupant (jid = room/nick) or, with a null jid, a role header.
public class UserRoomItem {
    private final String jid;
    private final String name;
    private final String affiliation;
    private final Presence presence;

    public UserRoomItem(String jid, String name, String affiliation, Presence presence) {
        this.jid = jid;
        this.name = name;
        this.affiliation = affiliation;
        this.presence = presence;
    }

    /**
     * A null jid marks a header row, so callers test this before treating the row as an occupant.
     */
    public boolean isEntry() {
        return jid != null;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public Presence getPresence() {
        return presence;
    }
}

/*
 * Holds one row of a roster-style list, which is an account header, a group, a contact entry or a
 * room. It also keeps an optional display-name override and a collapsed flag.
 */
package com.eldezo.android;

import other.melody.ejabberd.RosterEntry;

public class RosterItem {
    public enum Type { account, group, entry, muc }

    private final String account;
    private final Type type;
    private final RosterEntry entry;
    /**
     * When set, this name wins over any value derived from the entry or the account.
     */
    private String name;
    private boolean collapsed;

    public RosterItem(String account, Type type, RosterEntry entry) {
        this.account = account;
        this.type = type;
        this.entry = entry;
    }

    /**
     * The order is the override, then the entry's non-empty name, then the entry's user, then the
     * account. A room item with no override would therefore show its account.
     */
    public String getName() {
        if (name != null) return name;
        if (entry != null) {
            String n = entry.getName();
            return n != null && n.length() > 0 ? n : entry.getUser();
        }
        return account;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccount() {
        return account;
    }

    public RosterEntry getEntry() {
        return entry;
    }

    public boolean isAccount() {
        return type == Type.account;
    }

    public boolean isGroup() {
        return type == Type.group;
    }

    public boolean isEntry() {
        return type == Type.entry;
    }

    public boolean isMuc() {
        return type == Type.muc;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }
}

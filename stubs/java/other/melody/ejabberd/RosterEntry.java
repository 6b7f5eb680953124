package other.melody.ejabberd;

import other.melody.ejabberd.packet.RosterPacket;

public class RosterEntry extends SmackRosterEntry {

    public RosterEntry(String user, String name, RosterPacket.ItemType type, RosterPacket.ItemStatus status, Roster roster, Connection connection) {
        // A null roster gives Smack's entry none.
        super(user, name, type, status, roster == null ? null : roster.smack(), connection);
    }
}

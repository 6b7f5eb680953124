package other.melody.ejabberd;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;

// The roster of one connection (Smack's, from Connection.getRoster()) plus the chat state each
// contact last sent. Keep one per connection.
public class Roster {

    private final Connection connection;
    private final Map<String, ChatState> chatStates = new ConcurrentHashMap<String, ChatState>();
    private SmackRoster roster;

    public Roster(Connection connection) {
        this.connection = connection;
    }

    synchronized SmackRoster smack() {
        if (roster == null) {
            roster = connection.getRoster();
        }
        return roster;
    }

    public ChatState getChatState(String jid) {
        return jid == null ? null : chatStates.get(key(jid));
    }

    public void setChatState(String jid, ChatState state) {
        if (state == null) {
            chatStates.remove(key(jid));
        } else {
            chatStates.put(key(jid), state);
        }
    }

    private static String key(String jid) {
        // "A@B/phone" and "a@b" share one chat state.
        return StringUtils.parseBareAddress(jid).toLowerCase();
    }

    public int getEntryCount() {
        return smack().getEntryCount();
    }

    public RosterEntry getEntry(String user) {
        SmackRosterEntry entry = smack().getEntry(user);
        if (entry == null) {
            return null;
        }
        // Each call builds a new entry, unlike Smack's Roster, which returns the one it stores.
        return new RosterEntry(entry.getUser(), entry.getName(), entry.getType(), entry.getStatus(), this, connection);
    }

    public Iterator<Presence> getPresences(String user) {
        return smack().getPresences(user);
    }
}

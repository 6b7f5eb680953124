package other.melody.xmpp.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.util.StringUtils;

// disco#items; a room item's name carries its occupant count, "Room (3)".
public class DiscoverItems extends IQ {

    private final List<Item> items = new ArrayList<Item>();
    private String node;

    public synchronized void addItem(Item item) {
        items.add(item);
    }

    public synchronized Iterator<Item> getItems() {
        return new ArrayList<Item>(items).iterator();
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    @Override
    public synchronized String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"http://jabber.org/protocol/disco#items\"");
        attribute(buf, "node", node);
        buf.append('>');
        for (Item item : items) {
            buf.append("<item");
            attribute(buf, "jid", item.entityID);
            attribute(buf, "name", item.name);
            attribute(buf, "node", item.node);
            attribute(buf, "action", item.action);
            buf.append("/>");
        }
        return buf.append("</query>").toString();
    }

    private static void attribute(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
    }

    public static class Item {

        private final String entityID;
        private String name;
        private String node;
        private String action;

        public Item(String entityID) {
            this.entityID = entityID;
        }

        public String getEntityID() {
            return entityID;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNode() {
            return node;
        }

        public void setNode(String node) {
            this.node = node;
        }

        public void setAction(String action) {
            this.action = action;
        }

        // The count inside the last brackets of the name, "0" when there is none.
        public String getNumber() {
            if (name != null) {
                int open = name.lastIndexOf('(');
                int close = name.lastIndexOf(')');
                if (open >= 0 && close > open) {
                    String count = name.substring(open + 1, close).trim();
                    // Smack's Item has no such method. Example: "Lobby (12)" gives "12", while
                    // "Lobby", "Lobby ()" or "Lobby (x)" give "0"; spaced digits such as "1 200"
                    // also pass.
                    if (count.matches("\\d[\\d ]*")) {
                        return count;
                    }
                }
            }
            return "0";
        }
    }
}

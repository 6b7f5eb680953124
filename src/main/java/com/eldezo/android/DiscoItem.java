/*
 * An entry from service discovery. getName prefers a non-empty name; otherwise it shows the jid,
 * with the node in brackets when one is set, e.g. "a" and "n" give "a (n)".
 */
package com.eldezo.android;

public class DiscoItem {
    private final String jid;
    private final String node;
    private final String name;

    public DiscoItem(String jid, String node, String name) {
        this.jid = jid;
        this.node = node;
        this.name = name;
    }

    public String getJid() {
        return jid;
    }

    public String getNode() {
        return node;
    }

    public String getName() {
        if (name != null && name.length() > 0) return name;
        return node == null ? jid : jid + " (" + node + ")";
    }
}

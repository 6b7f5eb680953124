/*
 * A row of a grouped list: either a group header or a contact entry. getName falls back to the jid
 * until a name is set, and cout is a plain counter that callers set.
 */
package com.eldezo.android;

public class ChatsItem {
    public enum Type { group, entry }

    private final Type type;
    private String jid;
    private String name;
    private int cout;

    public ChatsItem(Type type, String jid) {
        this.type = type;
        this.jid = jid;
    }

    public boolean isGroup() {
        return type == Type.group;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name != null ? name : jid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCout() {
        return cout;
    }

    public void setCout(int cout) {
        this.cout = cout;
    }
}

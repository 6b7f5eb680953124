/*
 * Holds one chat line and renders it as a single text line of bracketed time, sender, optional
 * kind tag and body.
 */
package com.eldezo.android;

public class MessageItem {
    public enum Type { message, msg, img, audio, status }

    private final String jid;
    private String name = "";
    private String time = "";
    private String body = "";
    private Type type = Type.message;

    public MessageItem(String account, String jid) {
        this.jid = jid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        // A null or empty name falls back to the jid.
        String who = name != null && name.length() > 0 ? name : jid;
        // Only img and audio get a tag, such as "[img] "; other types show the body alone.
        String kind = type == Type.img || type == Type.audio ? "[" + type + "] " : "";
        // Time "12:01", name "ann", type audio and body "v.ogg" give "[12:01] ann: [audio] v.ogg"
        // and a newline.
        return "[" + time + "] " + who + ": " + kind + body + "\n";
    }
}

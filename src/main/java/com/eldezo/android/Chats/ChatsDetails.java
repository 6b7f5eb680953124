/*
 * Holds one chat message as shown in a conversation and as written to and edited in the provider
 * by MessageLog. The identity and content fields are fixed at construction. Only delivery state,
 * selection, file uri and progress change afterwards, through MessageLog's edits and select.
 */
package com.eldezo.android.Chats;

import com.eldezo.android.MemberAdapter.Contact;

public class ChatsDetails {
    // Delivery state, in order: not sent, sent, received by the peer, read by the peer.
    public enum Reciv { none, send, stlam, red }

    /**
     * Matched together with the friend's jid when MessageLog edits a message; every entry with an
     * equal id is updated.
     */
    private final String id;
    private final String date;
    /**
     * Its jid names the conversation this message belongs to and keys the provider row.
     */
    private final Contact friend;
    private final String content;
    private final boolean fromMe;
    /**
     * MessageLog treats any type containing "status" as not an incoming message.
     */
    private final String type;
    private final boolean muc;
    private final String msgColor;
    private final String nick;
    /**
     * Stored in the provider by enum name. Receipts only raise it by ordinal, while file edits set
     * it outright.
     */
    private Reciv received;
    private boolean selected;
    private String uri;
    /**
     * Transfer progress; MessageLog treats a negative value passed to an edit as "keep the current
     * one".
     */
    private int prog;

    public ChatsDetails(String id, String date, Contact friend, String content, boolean fromMe, String type,
                        Reciv received, boolean selected, boolean muc, String msgColor, String nick,
                        String uri, int prog) {
        this.id = id;
        this.date = date;
        this.friend = friend;
        this.content = content;
        this.fromMe = fromMe;
        this.type = type;
        this.received = received;
        this.selected = selected;
        this.muc = muc;
        this.msgColor = msgColor;
        this.nick = nick;
        this.uri = uri;
        this.prog = prog;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public Contact getFriend() {
        return friend;
    }

    public String getContent() {
        return content;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public String getType() {
        return type;
    }

    public boolean IsMUC() {
        return muc;
    }

    public String getMsgColor() {
        return msgColor;
    }

    public String getNick() {
        return nick;
    }

    public Reciv getReceived() {
        return received;
    }

    public void setReceived(Reciv received) {
        this.received = received;
    }

    public boolean isSelected() {
        return selected;
    }

    public void select(boolean selected) {
        this.selected = selected;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getProg() {
        return prog;
    }

    public void setProg(int prog) {
        this.prog = prog;
    }
}

/*
 * A ChatMessage carrying a database row id and an unread count; the three-argument constructor
 * copies each message field across by reference.
 */
package com.eldezo.android.talk;

public class RecentChatMessage extends ChatMessage {

    public long rowid;
    public int unread;

    RecentChatMessage() {

    }

    RecentChatMessage(ChatMessage message, int count, long id) {
        rowid = id;
        unread = count;
        jid = message.jid;
        name = message.name;
        timestamp = message.timestamp;
        type = message.type;
        this.message = message.message;
        groupchat = message.groupchat;

    }
}

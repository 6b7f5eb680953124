/*
 * A mutable serializable contact record read by ChatsListAdapter. The constructor sets every
 * string field except node to empty and status to 6, which the adapter treats as offline.
 */
package com.eldezo.android.MemberAdapter;

import java.io.Serializable;

public class Contact implements Serializable {
    public Type type = Type.user;

    public enum Type {
        user, invite, adfrind, room, chatroom
    }

    public String node = "";
    public String jid;
    public String name;

    public String subscription;
    public String statusText;
    /**
     * The adapter maps values 1 to 6 to presence states. 6 is offline.
     */
    public int status ;

    public String avatarHash;

    public Contact() {
        type = type;
        jid = "";
        name = "";
        subscription = "";
        statusText = "";
        status = 6;
        avatarHash = "";
    }
}

/*
 * Holds one chat row: peer jid, name, last message and its time, unread count and row kind, which
 * defaults to user.
 */
package com.eldezo.android.MemberAdapter.ChatsAdeqter;

import com.eldezo.android.xl.CommonTime;

public class Contactx
{
    public String jid;
    public String name;
    public String avatarHash;

    public String msg;
    public CommonTime timestamp;
    public int cunt;

    public Type type = Type.user;

    public enum Type
    {
        user,
        invite,//Contact had send a invitation request.
        adfrind,
        room,
        chatroom;
    }

    public Contactx()
    {
        super();
        cunt=0;
        jid = "";
        name = "";
        msg = "";
        avatarHash = "";
        // Starts at time zero, not null, so timestamp sorting works before any message.
        timestamp = new CommonTime(0L);
        cunt = 0;
    }
}

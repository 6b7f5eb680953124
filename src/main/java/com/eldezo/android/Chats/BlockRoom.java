package com.eldezo.android.Chats;

// A room occupant blocked by nick, kept for this run only.
public class BlockRoom {
    public String jid;
}

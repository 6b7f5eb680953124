package com.eldezo.android.Chats;

// A blocked user, by the local part of the jid.
public class Block {
    public String jid;
    public boolean checked;

    public boolean isChecked() {
        return checked;
    }
}

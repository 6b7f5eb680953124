/*
 * Plain holder for one chat message: sender jid and name, time, type, text and groupchat flag.
 */
package com.eldezo.android.talk;

import com.eldezo.android.xl.CommonTime;

public class ChatMessage {
    public String jid;
    public String name;
    public CommonTime timestamp;
    public int type;
    public String message;
    public boolean groupchat;
}

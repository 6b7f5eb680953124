package com.eldezo.android.room;

// A room of the rooms tab: full room jid, display name, member count text, rank and password.
public class Groupx {
    public String room = "";
    public String nick = "";
    public String member = "0";
    public String number = "0";
    public String pass;
}

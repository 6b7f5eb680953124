/*
 * Holds one search result; every field starts as an empty string.
 */
package com.eldezo.android.MemberAdapter.SerashUser;

public class Searsh {
    public String jid = "";
    public String nick = "";
    public String bld = "";
    public String mylad = "";
    public String gns = "";

    public Searsh() {
    }
}

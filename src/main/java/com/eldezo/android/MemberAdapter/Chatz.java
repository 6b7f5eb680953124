/*
 * A serializable value holder for one chat-list entry. The constructor sets all nine fields and
 * each getter returns one of them unchanged. Its Type enum has three constants and lacks
 * Contact.Type's room and chatroom.
 */
package com.eldezo.android.MemberAdapter;

import java.io.Serializable;

public class Chatz implements Serializable {
    private long id;
    private String name;
    private String jid;
    private String status;
    public int statusicon;
    /**
     * The default is replaced by whatever type the constructor receives.
     */
    private Type type = Type.user;
    public enum Type {
        user, invite, adfrind
    }
    public String node;
    public String sub;
    public String profail;

    public Chatz(long id, String name, String jid , String status , int statusicon ,Type type, String node,String sub, String profail) {
        this.id = id;
        this.name = name;
        this.jid = jid;
        this.status = status;
        this.statusicon = statusicon;
        this.type = type;
        this.node = node;
        this.sub = sub;
        this.profail = profail;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getJid() {
        return jid;
    }

    public String getStatus() {
        return status;
    }
    public int getStatusIcon(){
        return statusicon;
    }
    public Type getType() {
        return type;
    }
    public String getNode(){
        return node;
    }
    public String getSub() {
        return sub;
    }
    public String getProfail() {
        return profail;
    }

}

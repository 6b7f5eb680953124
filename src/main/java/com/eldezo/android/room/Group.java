/*
 * Serializable record of one group: an id, a date, a name, a member string and a photo int, all
 * set by the constructor and read back through getters. The date can be changed after construction
 * through setNick.
 */
package com.eldezo.android.room;

import java.io.Serializable;

public class Group implements Serializable {

    private long id;

    private String date;

    private String name;

    private String member;

    private int photo;

    public Group(long id, String date, String name, String member, int photo) {
        super();
        this.id = id;
        this.date = date;
        this.name = name;
        this.member = member;
        this.photo = photo;
    }

    public long getId() {
        return id;
    }


    public String getDate() {
        return date;
    }


    /**
     * Returns the name field.
     */
    public String getRoom() {
        return name;
    }

    /**
     * Sets the date field.
     */
    public void setNick(String date) {
        this.date = date;
    }

    public String getMember() {
        return member;
    }


    public int getPhoto() {
        return photo;
    }


}

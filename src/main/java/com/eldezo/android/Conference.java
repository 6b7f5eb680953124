/*
 * Join details for a room: the room and password are fixed at creation, while the nick can be
 * replaced later through setNick.
 */
package com.eldezo.android;

public class Conference {
    private final String room;
    private final String password;
    private String nick;

    public Conference(String room, String nick, String password) {
        this.room = room;
        this.nick = nick;
        this.password = password;
    }

    public String getRoom() {
        return room;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPassword() {
        return password;
    }
}

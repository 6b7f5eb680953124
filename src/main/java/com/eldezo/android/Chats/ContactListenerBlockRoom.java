/*
 * Holds nick blocks for rooms as a list with no persistence. addContact skips a jid already
 * present. removeContact needs the very instance from getContact, since BlockRoom has no equals.
 */
package com.eldezo.android.Chats;

import java.util.ArrayList;
import java.util.List;

public class ContactListenerBlockRoom {
    public final List<BlockRoom> mContactList = new ArrayList<>();

    public BlockRoom getContact(String jid) {
        for (BlockRoom b : mContactList) {
            if (b.jid.equals(jid)) return b;
        }
        return null;
    }

    public void addContact(BlockRoom b) {
        if (getContact(b.jid) == null) mContactList.add(b);
    }

    public void removeContact(BlockRoom b) {
        mContactList.remove(b);
    }
}

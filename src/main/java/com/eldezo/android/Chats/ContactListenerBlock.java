/*
 * Keeps the blocked users as an in-memory list, filled from the block preferences once, at
 * construction. Later add and remove calls change only the list, so callers such as Member.block
 * write the matching "jid_" preference themselves.
 */
package com.eldezo.android.Chats;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldezo.android.talk.MeloDyTalkApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactListenerBlock {
    public final List<Block> mContactList = new ArrayList<>();

    // Restores the blocks saved as "jid_<name>" in the "com.MeloDyTalk.block" preferences.
    public ContactListenerBlock() {
        Context context = MeloDyTalkApp.getContext();
        // Without an application context the list simply starts empty.
        if (context == null) return;
        SharedPreferences pref = context.getSharedPreferences("com.MeloDyTalk.block", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : pref.getAll().entrySet()) {
            if (e.getKey().startsWith("jid_")) {
                Block b = new Block();
                // The stored value, not the key suffix, becomes the jid.
                b.jid = String.valueOf(e.getValue());
                mContactList.add(b);
            }
        }
    }

    public Block getContact(String jid) {
        for (Block b : mContactList) {
            if (b.jid.equals(jid)) return b;
        }
        return null;
    }

    public void addContact(Block b) {
        // Duplicates by jid are ignored, so adding twice leaves one entry.
        if (getContact(b.jid) == null) mContactList.add(b);
    }

    public void removeContact(Block b) {
        // Block has no equals, so this removes only the exact instance, such as the one getContact
        // returned.
        mContactList.remove(b);
    }
}

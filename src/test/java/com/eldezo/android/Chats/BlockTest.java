/*
 * Blocks a peer from the chat's options menu, then checks several things: the menu item now offers
 * unblocking, the peer's name is stored under "jid_" + name in the block preferences, and messages
 * sent while blocked never reach the list. After unblocking, the menu title returns, the key is
 * removed, and new messages appear again.
 */
package com.eldezo.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.eldezo.R;

import org.junit.Test;

public class BlockTest extends ChatSteps {
    @Test
    public void blockAndUnblockInAChat() throws Exception {
        start(false);
        // The local part of the peer's address, before the "@", which is the form the block store
        // uses.
        String peerName = peerJid.split("@")[0];
        say("7001", "before");
        waitForRows(chats, 1);
        ActivityChatDetails chat = openFromChats(0);
        ListView list = rows(chat);
        SharedPreferences blocks = chat.getSharedPreferences("com.MeloDyTalk.block", Context.MODE_PRIVATE);

        menu(chat, R.id.block);
        assertEquals(chat.getString(R.string.unblockz), shadowOf(chat).getOptionsMenu().findItem(R.id.block).getTitle().toString());
        assertEquals(peerName, blocks.getString("jid_" + peerName, null));
        say("7002", "while blocked");
        say("7003", "still blocked");
        // Drains the app's delivery receipts until the one for 7003 arrives, so both blocked
        // messages have been handled before unblocking. nextWith fails the test if 20 s pass with
        // no message.
        while (!"7003".equals(nextWith("received").getPacketID())) {
        }
        menu(chat, R.id.block);
        assertEquals(chat.getString(R.string.blockz), shadowOf(chat).getOptionsMenu().findItem(R.id.block).getTitle().toString());
        assertFalse(blocks.contains("jid_" + peerName));
        say("7004", "after");
        // Exactly two rows, "before" and "after", show that neither blocked message was added to
        // the list.
        waitForRows(list, 2);
        assertTrue(text(list, 1).getText().toString().startsWith("after"));
    }
}

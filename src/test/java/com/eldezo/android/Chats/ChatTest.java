/*
 * Drives a one-to-one chat from a peer connection that sends packets to the logged-in user. It
 * checks the chats row and its unread counter, notifications, the receipt packets the app sends
 * back, the status icon on a sent message, and the typing state in the action bar. The two private
 * helpers send receipts from the peer and wait on one row's status icon. The second test checks
 * that a stored history opens with only its last ten messages until the history menu item loads
 * all of them.
 */
package com.eldezo.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.talk.EventObserver;
import com.eldezo.android.talk.Global;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import other.melody.ejabberd.packet.DefaultPacketExtension;
import other.melody.ejabberd.packet.Message;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.packet.ChatStateExtension;
import other.melody.xmpp.packet.ReceiptExtension;

public class ChatTest extends ChatSteps {
    /**
     * Sends, from the peer, a message whose packet id is the id being acknowledged. A read receipt
     * is a plain extension named "reding", and a delivery receipt is a ReceiptExtension "received"
     * that carries the same id.
     */
    private void receipt(String id, boolean read) {
        Message m = new Message(myJid, Message.Type.chat);
        m.setPacketID(id);
        m.addExtension(read ? new DefaultPacketExtension("reding", "reding") : new ReceiptExtension("received", id));
        peer.sendPacket(m);
    }

    /**
     * Waits through waitUntil until the given row's status icon equals the given drawable id.
     */
    private void waitForStatus(final ListView list, final int row, final int icon) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return status(list, row) == icon;
            }
        });
    }

    @Test
    public void oneToOneChat() throws Exception {
        start(false);
        final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        say("1001", "hello there");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions must hold together, one chat row and exactly one notification,
                // so the assertions below run only after the incoming message has been fully
                // handled.
                return chats.getAdapter().getCount() == 1 && shadowOf(nm).getAllNotifications().size() == 1;
            }
        });
        assertEquals("1", ((TextView) chats.getAdapter().getView(0, null, chats).findViewById(R.id.counter)).getText().toString());
        // A delivery receipt with the incoming id 1001 goes out before the chat is ever opened.
        assertEquals("1001", nextWith("received").getPacketID());

        final ActivityChatDetails chat = openFromChats(0);
        // Opening the chat clears the notification and sends the "reding" packet for 1001.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals("1001", nextWith("reding").getPacketID());
        ListView list = rows(chat);
        assertTrue(text(list, 0).getText().toString().startsWith("hello there"));

        // Neither the empty text nor "nkatsaddnew 500" adds a row, and the input is left empty.
        // The count at the next check is 2: the incoming message plus "hi back".
        type(chat, "");
        type(chat, "nkatsaddnew 500");
        assertEquals("", input(chat));
        type(chat, "hi back");
        assertEquals(2, list.getAdapter().getCount());
        // Before any receipt arrives, the sent row shows the server-receive icon.
        assertEquals(R.drawable.msg_status_server_receive, status(list, 1));
        Message sent = nextWith("request");
        assertEquals("hi back", sent.getBody());
        receipt(sent.getPacketID(), false);
        waitForStatus(list, 1, R.drawable.msg_status_client_received);
        receipt(sent.getPacketID(), true);
        waitForStatus(list, 1, R.drawable.message_got_read_receipt_from_target);
        // A delivery receipt after the read receipt must not move the status back. The main looper
        // is idled for one second so that any late update would show.
        receipt(sent.getPacketID(), false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(R.drawable.message_got_read_receipt_from_target, status(list, 1));

        // Collects the "jid" extra of each event numbered 5. The copy-on-write list lets the
        // observer add entries while the test reads them, without locking.
        List<String> typists = new CopyOnWriteArrayList<>();
        EventObserver watch = (event, jid, extras, m) -> {
            if (event == 5) typists.add(extras.getString("jid"));
        };
        Global.eventListener.addObserver(watch, 0);
        Message typing = new Message(myJid, Message.Type.chat);
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        peer.sendPacket(typing);
        final TextView state = (TextView) chat.findViewById(R.id.action_bar_title_2);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The second action-bar title turns to the Writenow string once the composing
                // state arrives.
                return state.getText().toString().equals(chat.getString(R.string.Writenow));
            }
        });
        Global.eventListener.removeObserver(watch);
        assertEquals(peerJid, typists.get(0));
        say("1002", "second");
        waitForRows(list, 3);
        // With the chat open, a new message is marked read straight away.
        assertEquals("1002", nextWith("reding").getPacketID());
        // A chat-state extension named "thinking", which is not a known state, still delivers its
        // body as a row. No notification is posted while the chat is shown.
        Message unknownState = new Message(myJid, Message.Type.chat);
        unknownState.setBody("third");
        unknownState.addExtension(new DefaultPacketExtension("thinking", "http://jabber.org/protocol/chatstates"));
        peer.sendPacket(unknownState);
        waitForRows(list, 4);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        chat.onBackPressed();
        View row = chats.getAdapter().getView(0, null, chats);
        // After going back, every message has been read, so the row's counter is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.counter).getVisibility());
        ListView reopened = rows(openFromChats(0));
        assertEquals(4, reopened.getAdapter().getCount());
        assertTrue(text(reopened, 2).getText().toString().startsWith("second"));
        // The reopened chat keeps the read icon set by the earlier receipts.
        assertEquals(R.drawable.message_got_read_receipt_from_target, status(reopened, 1));
    }

    @Test
    public void storedHistoryOpensWithTheLastTenAndTheMenuLoadsAll() throws Exception {
        start(false);
        // Packet ids run from "2011" for i = 1 to "2022" for i = 12.
        for (int i = 1; i <= 12; i++) {
            say("20" + (10 + i), "note " + i);
        }
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return chats.getAdapter().getCount() == 1 && "12".equals(((TextView) chats.getAdapter()
                        .getView(0, null, chats).findViewById(R.id.counter)).getText().toString());
            }
        });
        ActivityChatDetails chat = openFromChats(0);
        ListView list = rows(chat);
        // Only the last ten stored messages are shown, notes 3 to 12, so row 0 starts with "note
        // 3".
        assertEquals(10, list.getAdapter().getCount());
        assertTrue(text(list, 0).getText().toString().startsWith("note 3"));
        menu(chat, R.id.history);
        assertEquals(12, list.getAdapter().getCount());
        // The trailing space in "note 1 " keeps "note 10", "note 11" and "note 12" from passing
        // this check.
        assertTrue(text(list, 0).getText().toString().startsWith("note 1 "));
    }
}

/*
 * Exercises the chats list of the main screen. One test drives ContactListenerx directly to check
 * ordering and one row per jid. The others sign in, have a peer or room send messages, and check
 * the row's unread count, last message and typing notice, the long-press options sheet, and
 * rejoining a room after leaving it. chatRow() re-reads the list view on each call and waits for
 * both the row and the expected text, and sheet() picks an option from the long-press sheet by its
 * title.
 */
package com.eldezo.android.MemberAdapter.ChatsAdeqter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.BuildConfig;
import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.MainScreen;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.xl.CommonTime;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.ChatStateExtension;

public class ChatsTest extends MainScreen {
    private MainActivity main;
    private ListView chats;

    private void send(XMPPConnection from, String body, ChatState state) {
        // Sent to the signed-in user's bare address from the peer's connection.
        Message m = new Message(me, Message.Type.chat);
        m.setBody(body);
        // A null state sends a plain message; a null body sends only the state.
        if (state != null) m.addExtension(new ChatStateExtension(state));
        from.sendPacket(m);
    }

    private View chatRow(String name, String text) throws Exception {
        // Looked up anew on each call and kept for callers that click rows or open the sheet.
        chats = main.findViewById(R.id.users_chats);
        shows(rowOf(chats, name), text);
        // Found again after the wait so the returned row is the current one.
        return row(chats, name);
    }

    private static Contactx chat(String jid, long time) {
        Contactx c = new Contactx();
        c.jid = jid;
        c.timestamp = new CommonTime(time);
        return c;
    }

    @Test
    public void theChatsListHoldsOneRowAJidNewestFirst() {
        ContactListenerx list = new ContactListenerx();
        Contactx a = chat("a", 1000), b = chat("b", 3000), c = chat("c", 2000), d = chat("d", 2500);
        list.addContact(a);
        list.addContact(b);
        list.addContact(c);
        list.addContact(d);
        // Sorted by timestamp, newest first: b 3000, d 2500, c 2000, a 1000.
        assertEquals(Arrays.asList(b, d, c, a), list.mContactList);
        Contactx newA = chat("a", 4000), newB = chat("b", 500);
        list.addContact(newA);
        list.updateContact(newB);
        // Both calls replace the entry with the same jid instead of adding one: a at 4000 moves to
        // the front, b at 500 to the back.
        assertEquals(Arrays.asList(newA, d, c, newB), list.mContactList);
    }

    @Test
    public void aNewChatShowsItsUnreadCountLastMessageAndTyping() throws Exception {
        XMPPConnection pal = peer("pal");
        String name = bare(pal).split("@")[0];
        main = login(uniqueName("chats"));
        send(pal, "first", null);
        send(pal, "second message", ChatState.active);

        View row = chatRow(name, "second message");
        // Both unread messages are counted, with or without a chat state.
        assertEquals("2", ((TextView) row.findViewById(R.id.counter)).getText().toString());
        send(pal, null, ChatState.composing);
        // Composing replaces the last message with the typing notice; paused brings the message
        // back.
        chatRow(name, "يكتب الأن...");
        send(pal, null, ChatState.paused);
        row = chatRow(name, "second message");

        chats.performItemClick(row, chats.getPositionForView(row), 0);
        // Tapping the row opens the chat details screen for the peer's bare address.
        assertEquals(bare(pal), started(ActivityChatDetails.class).getStringExtra("jid"));
    }

    private void sheet(View row, int title) throws Exception {
        // The long press goes straight to the list's listener; the sheet it opens is the latest
        // dialog.
        chats.getOnItemLongClickListener().onItemLongClick(chats, row, chats.getPositionForView(row), 0);
        GridView items = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // Options are matched by their shown title text in the sheet's grid.
        View item = rowOf(items, main.getString(title));
        items.performItemClick(item, items.getPositionForView(item), 0);
    }

    @Test
    public void theOptionsSheetExportsAndDeletesAChat() throws Exception {
        XMPPConnection pal = peer("gone");
        String jid = bare(pal), name = jid.split("@")[0];
        main = login(uniqueName("sheet"));
        send(pal, "keep this", null);

        sheet(chatRow(name, "keep this"), R.string.menu_export);
        shows(main.findViewById(R.id.snackbarCoordinatorLayout), main.getString(R.string.Successfullysupervised));
        // Export writes a text file named after the peer into a folder named by today's day and
        // month under HISTORY_PATSH.
        assertTrue(new File(BuildConfig.HISTORY_PATSH + new SimpleDateFormat("dd_MM/").format(new Date()) + name + ".txt").exists());

        sheet(chatRow(name, "keep this"), R.string.menu_delete_chat);
        waitUntil(() -> row(chats, name) == null);
        // Deleting removes the row and every stored message for that jid in the provider.
        Cursor c = main.getContentResolver().query(MelodyProvider.CONTENT_URI, null, "jid = ?", new String[]{jid}, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void aRoomChatLeftOnReconnectOffersToJoinAgain() throws Exception {
        String name = uniqueName("back"), room = uniqueName("club");
        MultiUserChat muc = room(peer("club"), room, "dj");
        main = login(name);
        MelodyService service = MelodyService.getInstance();
        service.joinRoom(me, muc.getRoom(), name, "");
        // Two occupants: the peer's nick and the signed-in user.
        waitUntil(() -> muc.getOccupantsCount() == 2);
        muc.sendMessage("welcome");
        View row = chatRow(room, "welcome");
        service.reconnect();
        // After the reconnect the room is back to one occupant, so the app has not rejoined by
        // itself.
        waitUntil(() -> service.isAuthenticated() && muc.getOccupantsCount() == 1);

        chats.performItemClick(row, chats.getPositionForView(row), 0);
        // The join offer appears inside the activity's content; taking it opens the room chat and
        // rejoins.
        text(main.findViewById(android.R.id.content), main.getString(R.string.join_room)).performClick();
        assertEquals(muc.getRoom(), started(ActivityChatDetails.class).getStringExtra("jid"));
        waitUntil(() -> muc.getOccupantsCount() == 2);
    }

    @Test
    public void aTakenNickIsReEnteredUnderTheTypedOne() throws Exception {
        String name = uniqueName("twin"), room = uniqueName("club");
        MultiUserChat muc = room(peer("club"), room, "dj");
        main = login(name);
        MelodyService.getInstance().joinRoom(me, muc.getRoom(), name, "");
        waitUntil(() -> muc.getOccupantsCount() == 2);
        muc.sendMessage("welcome");
        View row = chatRow(room, "welcome");
        // Leaving frees the nick, which another account then takes.
        MelodyService.getInstance().leaveRoom(me, muc.getRoom());
        waitUntil(() -> muc.getOccupantsCount() == 1);
        // A second account joins under the signed-in user's own name, so the app's rejoin meets a
        // taken nick.
        new MultiUserChat(peer("twin"), muc.getRoom()).join(name);

        chats.performItemClick(row, chats.getPositionForView(row), 0);
        text(main.findViewById(android.R.id.content), main.getString(R.string.join_room)).performClick();
        // The failed join offers Re_enter, whose dialog asks for another nick.
        shows(main.findViewById(android.R.id.content), main.getString(R.string.Re_enter));
        text(main.findViewById(android.R.id.content), main.getString(R.string.Re_enter)).performClick();
        Dialog reEnter = ShadowDialog.getLatestDialog();
        ((EditText) reEnter.findViewById(R.id.nick_name)).setText("typed");
        reEnter.findViewById(R.id.positive_button).performClick();
        waitUntil(() -> {
            for (Iterator<String> it = muc.getOccupants(); it.hasNext(); ) {
                // Occupant addresses end in /nick, so this finds the rejoin under the typed nick.
                if (it.next().endsWith("/typed")) return true;
            }
            return false;
        });
    }
}

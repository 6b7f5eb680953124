/*
 * Tests room features with a peer account that creates two rooms under the nick "boss". It covers
 * reply and quote from the quick actions, blocking and unblocking an occupant from the sidebar,
 * exporting the room history from the nav drawer, moving to the other room through the unread
 * dialog, and exporting a private chat opened from a room occupant. join goes through the rooms
 * tab and its confirm dialog, create makes and configures a room, and row finds a message row in
 * the shared list.
 */
package com.eldezo.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.MemberAdapter.ChatsAdeqter.Contactx;
import com.eldezo.android.UserRoomItem;
import com.eldezo.android.room.Groupx;
import com.eldezo.android.room.Rooms;
import com.eldezo.android.talk.Global;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import other.melody.xmpp.Form;
import other.melody.xmpp.muc.MultiUserChat;

public class RoomActionsTest extends ChatSteps {
    /**
     * The first room as the peer sees it, used to post messages and to read the room's echoes.
     */
    private MultiUserChat muc;
    /**
     * The message list of the current room screen. It must be set before row is called, because
     * row reads it.
     */
    private ListView list;

    /** Waits for the room row that shows the text, and gives its position. */
    private int row(final String body) throws Exception {
        // A one-element array lets the anonymous callable record the index of the first row whose
        // text starts with body.
        final int[] at = {-1};
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (text(list, i).getText().toString().startsWith(body)) {
                        at[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        return at[0];
    }

    /**
     * Long-presses every occupant entry whose jid ends with "/boss", then clicks item 2 of the
     * latest dialog. Calling it a second time toggles the block back off.
     */
    private void toggleBlockOfBoss(ActivityChatDetails chat) {
        ListView occupants = (ListView) chat.findViewById(R.id.right_drawer);
        for (int i = 0; i < occupants.getAdapter().getCount(); i++) {
            UserRoomItem u = (UserRoomItem) occupants.getAdapter().getItem(i);
            // isEntry skips rows that are not occupants.
            if (u.isEntry() && u.getJid().endsWith("/boss")) {
                occupants.getOnItemLongClickListener().onItemLongClick(occupants, null, i, i);
            }
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    }

    /**
     * Runs a nav-drawer action by id through the NavigationView, which is the first child of
     * nav_viewz. It then idles the main looper so that posted work runs before the test goes on.
     */
    private static void nav(ActivityChatDetails chat, int id) {
        ((NavigationView) ((ViewGroup) chat.findViewById(R.id.nav_viewz)).getChildAt(0)).getMenu().performIdentifierAction(id, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Joins a room from the rooms tab, as the user does, and gives its chat screen. */
    private ActivityChatDetails join(final String room) throws Exception {
        Rooms tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Rooms) tab = (Rooms) f;
        }
        // Reloads the room list. The adapter can still be null at first, so the loop below checks
        // it on every poll.
        tab.onRefresh();
        final ListView rooms = (ListView) tab.getView().findViewById(R.id.recyclerView);
        final int[] at = {-1};
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; rooms.getAdapter() != null && i < rooms.getAdapter().getCount(); i++) {
                    if (((Groupx) rooms.getAdapter().getItem(i)).room.equals(room)) at[0] = i;
                }
                return at[0] >= 0;
            }
        });
        rooms.performItemClick(null, at[0], at[0]);
        // Confirms the join dialog. The next wait blocks until the chat activity has been started,
        // so follow can pick it up.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        return follow(ActivityChatDetails.class);
    }

    private MultiUserChat create(String room) throws Exception {
        MultiUserChat m = new MultiUserChat(peer, room);
        // The peer owns the room under the nick "boss". Submitting an empty form accepts the
        // default configuration, as for an instant room.
        m.create("boss");
        m.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        return m;
    }

    @Test
    public void replyBlockExportAndUnreadDialogInARoom() throws Exception {
        start(false);
        final String room = uniqueName("room") + "@conference.chat.example", other = uniqueName("room") + "@conference.chat.example";
        muc = create(room);
        MultiUserChat second = create(other);
        // The other room is joined and then left through back, so its later message counts as
        // unread while the first room is shown.
        join(other).onBackPressed();
        final ActivityChatDetails chat = join(room);
        list = rows(chat);

        muc.sendMessage("hello room");
        int hello = row("hello room");
        EditText field = (EditText) chat.findViewById(R.id.messageInput);
        field.setText("hi there");
        // The caret at 3 splits "hi there" into "hi " and "there".
        field.setSelection(3);
        shown(list, hello).performClick();
        ViewGroup actions = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(3, actions.getChildCount());
        actions.getChildAt(2).performClick();
        // The third action inserts "boss:\n" at the caret: "hi " + "boss:\n" + "there" gives "hi
        // boss:\nthere".
        assertEquals("hi boss:\nthere", input(chat));
        shown(list, hello).performClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        // Quote replaces the whole input with "boss: body\n".
        assertEquals("boss: hello room\n", input(chat));

        menu(chat, R.id.sidebar);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                chat.getWindow().getDecorView().draw(new Canvas());
                return ((ListView) chat.findViewById(R.id.right_drawer)).getAdapter() != null;
            }
        });
        toggleBlockOfBoss(chat);
        muc.sendMessage("hidden words");
        // Reads the peer's incoming messages, waiting up to 20000 ms for each, until the room
        // echoes "hidden words".
        while (!"hidden words".equals(muc.nextMessage(20000).getBody())) {
        }
        type(chat, "checking");
        final int checking = row("checking");
        // Waits for the user's own message to reach client-received before the block is lifted.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return status(list, checking) == R.drawable.msg_status_client_received;
            }
        });
        toggleBlockOfBoss(chat);
        muc.sendMessage("visible again");
        row("visible again");
        // No row shows the message sent while boss was blocked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(!text(list, i).getText().toString().startsWith("hidden words"));
        }

        final File file = exportFile(room.split("@")[0]);
        nav(chat, R.id.text_with_badge_item_51);
        // The export must start with "hello room" and hold "visible again" further on. (?s) lets
        // .* run across line ends.
        waitForExport(file, "(?s)\\[.+] boss: hello room\n.*boss: visible again\n");

        second.sendMessage("in the other room");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Contactx row = Global.contactListenerx.getContact(other);
                // Waits until the unread count cunt of the other room reaches 1.
                return row != null && row.cunt == 1;
            }
        });
        nav(chat, R.id.text_with_badge_item_11);
        ListView dialogList = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The unread dialog lists only the other room, with count "1", and tapping it opens that
        // room.
        assertEquals(1, dialogList.getAdapter().getCount());
        View count = dialogList.getAdapter().getView(0, null, dialogList);
        assertEquals("1", ((TextView) count.findViewById(R.id.cot)).getText().toString());
        dialogList.performItemClick(count, 0, 0);
        ActivityChatDetails switched = follow(ActivityChatDetails.class);
        assertEquals(other, switched.getIntent().getStringExtra("jid"));
        type(switched, "to the other room");
        // Drains the second room's messages until the text typed in the app arrives.
        while (!"to the other room".equals(second.nextMessage(20000).getBody())) {
        }

        // A private message from boss to the user adds a third chats row, with the jid room/boss.
        muc.createPrivateChat(room + "/" + me, null).sendMessage("whisper");
        waitForRows(chats, 3);
        for (int i = 0; i < 3; i++) {
            if (((Contactx) chats.getAdapter().getItem(i)).jid.equals(room + "/boss")) {
                chats.getOnItemLongClickListener().onItemLongClick(chats, null, i, i);
            }
        }
        findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 1, 1);
        // The private chat exports to a file named after the room's local part plus "_boss". For a
        // room whose local part is r1, that is exportFile("r1_boss").
        waitForExport(exportFile(room.split("@")[0] + "_boss"), "(?s).*: whisper\n");
    }
}

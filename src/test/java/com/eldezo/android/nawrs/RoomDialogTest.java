/*
 * Covers the add-room dialog from the main menu and the edit and delete actions on the rooms tab,
 * checking the results in Global.contactListenerroom. add opens the dialog, fills in the name,
 * presses the positive button and returns the dialog so callers can see whether it stayed open.
 * refused asserts the field error and closes the dialog. The second test refreshes the Rooms
 * fragment and waits for its adapter before long-pressing a row.
 */
package com.eldezo.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.MainScreen;
import com.eldezo.android.room.Rooms;
import com.eldezo.android.talk.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RoomDialogTest extends MainScreen {
    /**
     * Set by each test's login before add is called, because add clicks the menu on this activity.
     */
    private MainActivity main;

    /**
     * Each call opens a fresh dialog, so getLatestDialog returns the one just opened.
     */
    private Dialog add(String name) {
        shadowOf(main).clickMenuItem(R.id.add_rooms);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.room_name)).setText(name);
        dialog.findViewById(R.id.positive_button).performClick();
        return dialog;
    }

    /**
     * A refused name leaves the dialog showing with an error on the name field; closing it clears
     * the way for the next attempt.
     */
    private static void refused(Dialog dialog) {
        assertTrue(dialog.isShowing());
        assertNotNull(((EditText) dialog.findViewById(R.id.room_name)).getError());
        dialog.findViewById(R.id.close_button).performClick();
    }

    @Test
    public void aRoomIsAddedFromTheMenuAndJoinedOnce() throws Exception {
        main = login(uniqueName("adds"));
        String name = uniqueName("den");

        // An empty name and a name that already carries the ROOMS suffix are both rejected inside
        // the dialog.
        refused(add(""));
        refused(add(name + ROOMS));
        assertFalse(add(name).isShowing());
        // A successful add stores the room under name + ROOMS with the bare name as its nick and
        // starts the chat screen for that full address.
        assertEquals(name, Global.contactListenerroom.getContact(name + ROOMS).nick);
        assertEquals(name + ROOMS, started(ActivityChatDetails.class).getStringExtra("jid"));
        // Adding the same name a second time is reported by a toast rather than creating another
        // entry.
        add(name);
        assertEquals("هذه الغرفة موجودة مسبقا", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSavedRoomIsEditedAndDeletedFromTheRoomsTab() throws Exception {
        main = login(uniqueName("edits"));
        String room = uniqueName("loft") + ROOMS;
        // split("@")[0] strips the ROOMS suffix, since the dialog refuses names that include it.
        add(room.split("@")[0]);
        // Takes the started chat activity off the record so it does not linger as the next started
        // activity.
        started(ActivityChatDetails.class);
        // Calls onRefresh on the Rooms fragment directly so the saved room is loaded into the list
        // without a swipe gesture.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Rooms) ((Rooms) f).onRefresh();
        }
        ListView list = main.findViewById(R.id.recyclerView);
        // The wait needs both conditions: the rooms adapter must be attached and the new room must
        // already be in it.
        waitUntil(() -> list.getAdapter() == Rooms.mAdapter && position(room) >= 0);

        // Long-press menu entry 0 opens the edit dialog and entry 1 the delete confirmation, as
        // the assertions that follow each one expect.
        choose(list, room, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.nick_name)).setText("Night owls");
        edit.findViewById(R.id.positive_button).performClick();
        assertEquals("Night owls", Global.contactListenerroom.getContact(room).nick);

        choose(list, room, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertNull(Global.contactListenerroom.getContact(room));
    }

    /**
     * Long-presses the room's row and picks an item by index from the menu dialog that appears;
     * the room must already be listed, or position would not point at its row.
     */
    private static void choose(ListView list, String room, int item) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(room), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }
}

/*
 * Tests the occupant actions in a room chat's right-hand drawer. The owner long-presses the guest
 * and uses the menu, or its admin submenu, to change voice, moderator, membership and ownership,
 * to kick and to ban, and refusals are checked as toasts. watchedGuest joins a guest through the
 * XMPP library and records each status event it receives in seen, and sees polls for one.
 * longPress waits for the guest's row in the drawer list, and adminMenu is occupant entry 3
 * followed by a submenu entry. Each test sets chat through ownRoom before any helper runs.
 */
package com.eldezo.android.room;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.UserRoomItem;
import com.eldezo.android.nawrs.MelodyService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import other.melody.xmpp.muc.DefaultUserStatusListener;
import other.melody.xmpp.muc.MultiUserChat;

public class OccupantsTest extends RoomCase {
    /**
     * Synchronized because the status listener may add events while sees is reading the list.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    private ActivityChatDetails chat;
    /**
     * The guest's nickname; combined with room it forms the occupant address room/guest that
     * position looks for.
     */
    private String guest;

    private MultiUserChat watchedGuest() throws Exception {
        guest = uniqueName("guest");
        MultiUserChat muc = occupant(guest);
        muc.addUserStatusListener(new DefaultUserStatusListener() {
            public void kicked(String actor, String reason) { seen.add("kicked"); }
            public void banned(String actor, String reason) { seen.add("banned"); }
            public void voiceGranted() { seen.add("voiceGranted"); }
            public void voiceRevoked() { seen.add("voiceRevoked"); }
            public void moderatorGranted() { seen.add("moderatorGranted"); }
            public void membershipGranted() { seen.add("membershipGranted"); }
            public void ownershipGranted() { seen.add("ownershipGranted"); }
        });
        return muc;
    }

    @Test
    public void ownerChangesRolesAndAffiliationAndKicks() throws Exception {
        chat = ownRoom();
        watchedGuest();
        // Admin submenu entries as these tests pair them with events: 2 revokes voice, 1 grants
        // it, 0 makes moderator and 3 grants membership, while 5 grants ownership in the refusal
        // test.
        adminMenu(2);
        sees("voiceRevoked");
        adminMenu(1);
        sees("voiceGranted");
        adminMenu(0);
        sees("moderatorGranted");
        adminMenu(3);
        sees("membershipGranted");
        // Occupant menu entry 4 kicks and entry 5 bans, each after the confirmation dialog's
        // positive button.
        occupantMenu(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        sees("kicked");
    }

    @Test
    public void ownerBansAnOccupant() throws Exception {
        chat = ownRoom();
        watchedGuest();
        occupantMenu(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        sees("banned");
    }

    @Test
    public void refusedAndStaleActionsAreReported() throws Exception {
        chat = ownRoom();
        MultiUserChat muc = watchedGuest();
        // Once the guest is an owner, the later revoke and kick are expected to be refused, with a
        // not-allowed error shown in a toast.
        adminMenu(5);
        sees("ownershipGranted");
        adminMenu(2);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // String.valueOf turns an absent toast (null) into "null", so contains never
                // throws.
                return String.valueOf(ShadowToast.getTextOfLatestToast()).contains("not-allowed");
            }
        });
        // Clears the toast record so the next wait cannot match the earlier refusal.
        ShadowToast.reset();
        occupantMenu(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).contains("not-allowed");
            }
        });
        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END, false);
        // The menu is opened before the guest leaves, so its entries are picked for an occupant
        // who is gone by then.
        AlertDialog menu = longPress();
        muc.leave();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Polls the service's conference entry until it no longer holds the guest's
                // occupant record.
                return MelodyService.getInstance().getConferencesHash(MelodyService.accuntsfull).get(room).getOccupant(room + "/" + guest) == null;
            }
        });
        // Entry 3 and then submenu entry 3 are expected to report that no information is available
        // for the departed occupant.
        shadowOf(menu).clickOnItem(3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(chat.getString(R.string.Noinformationavailable), ShadowToast.getTextOfLatestToast());
    }

    private void sees(final String event) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return seen.contains(event);
            }
        });
    }

    /** Long-presses the guest in the occupants drawer and picks an entry of its menu. */
    private void occupantMenu(int entry) throws Exception {
        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END, false);
        // The drawer opens without animation so its list is there at once; idling afterwards runs
        // the main-thread work the chosen entry queued.
        shadowOf(longPress()).clickOnItem(entry);
        idle();
    }

    private AlertDialog longPress() throws Exception {
        final ListView list = (ListView) chat.findViewById(R.id.right_drawer);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return position(list) >= 0;
            }
        });
        int at = position(list);
        // The row index is passed as both the position and the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void adminMenu(int entry) throws Exception {
        occupantMenu(3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    /**
     * Returns the index of room/guest in the drawer adapter, or -1 while there is no adapter or
     * the guest is not listed yet.
     */
    private int position(ListView list) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if ((room + "/" + guest).equals(((UserRoomItem) list.getAdapter().getItem(i)).getJid())) return i;
        }
        return -1;
    }
}

/*
 * Drives the room owner's affiliation screen. The owner opens it from a room chat with a guest
 * present, adds the guest under a role through the menu dialog, and moves them between tabs with a
 * row's delete button or its popup menu. Each tab is a fragment on a ViewPager whose ListView
 * holds Affiliate items. list selects the page by the fragment's simple name and idles so its view
 * exists, jids reads the addresses from it, and showsIn and leaves poll these until the server's
 * answer appears. row builds the row view at the guest's index so its buttons can be clicked.
 */
package com.eldezo.android.room;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.MultiUserChat;

public class AffiliationsTest extends RoomCase {
    /**
     * Set by openScreen and read by every helper, so openScreen must run before any of them.
     */
    private Owner screen;

    @Test
    public void ownerAddsPromotesAndDemotesAffiliates() throws Exception {
        // The guest's nickname serves as the local part of its address on HOST.
        String guestJid = openScreen().getNickname() + "@" + HOST;
        showsIn(OwnerFragment.class, owner + "@" + HOST);
        // Role 1 is admin in the spinner order listed on add.
        add(guestJid, 1);
        showsIn(AdmminFragment.class, guestJid);
        // The delete button on an admin row moves the guest down to the member tab, as the next
        // wait expects.
        row(AdmminFragment.class, guestJid).findViewById(R.id.room_dell).performClick();
        showsIn(MemberFragment.class, guestJid);
        // Popup entry 0 is owner.
        choose(MemberFragment.class, guestJid, 0);
        showsIn(OwnerFragment.class, guestJid);
    }

    @Test
    public void participantClearsAndBlockedBansUntilLifted() throws Exception {
        final MultiUserChat guest = openScreen();
        String guestJid = guest.getNickname() + "@" + HOST;
        add(guestJid, 2);
        showsIn(MemberFragment.class, guestJid);
        // Entry 3 is participant, which takes the guest off the member list altogether.
        choose(MemberFragment.class, guestJid, 3);
        leaves(MemberFragment.class, guestJid);
        // Role 3 blocks the guest, and the guest's own room session is then expected to end.
        add(guestJid, 3);
        showsIn(NoneFragment.class, guestJid);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !guest.isJoined();
            }
        });
        // Deleting the row on the blocked tab lifts the ban, so the address leaves that list.
        row(NoneFragment.class, guestJid).findViewById(R.id.room_dell).performClick();
        leaves(NoneFragment.class, guestJid);
    }

    /**
     * Creates the owner's room first, then joins the guest as an occupant, then uses the chat's
     * nav item to start the Owner screen.
     */
    private MultiUserChat openScreen() throws Exception {
        ActivityChatDetails chat = ownRoom();
        MultiUserChat guest = occupant(uniqueName("guest"));
        navItem(chat, R.id.text_with_badge_item_2);
        screen = follow(Owner.class);
        return guest;
    }

    /** The add dialog of the screen's menu; role is the spinner's entry (owner, admin, member, blocked). */
    private void add(String jid, int role) {
        shadowOf(screen).clickMenuItem(R.id.add);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.jid)).setText(jid);
        ((Spinner) add.findViewById(R.id.spinner)).setSelection(role);
        add.findViewById(R.id.positive_button).performClick();
    }

    /** Picks an entry (owner, admin, member, participant) of a row's affiliation menu. */
    private void choose(Class<? extends Fragment> tab, String jid, int entry) {
        row(tab, jid).findViewById(R.id.status_iconx).performClick();
        // The popup menu is read from the shadow application's latest popup window, and its
        // children are the entries in menu order.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(entry).performClick();
    }

    /**
     * list returns null while the fragment has no view yet, so an absent view does not count as
     * the address having left.
     */
    private void leaves(final Class<? extends Fragment> tab, final String jid) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list(tab) != null && !jids(tab).contains(jid);
            }
        });
    }

    /**
     * Each index in order matches the ViewPager's page order, and selecting the page lets that
     * fragment create its view. The match uses the simple class name, so a class outside these
     * four never moves the pager. Returns null when no fragment of exactly this class has a view
     * yet.
     */
    private ListView list(Class<? extends Fragment> tab) {
        String[] order = {"OwnerFragment", "AdmminFragment", "MemberFragment", "NoneFragment"};
        for (int i = 0; i < order.length; i++) {
            if (order[i].equals(tab.getSimpleName())) ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(i);
        }
        idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == tab && f.getView() != null) return (ListView) f.getView();
        }
        return null;
    }

    private List<String> jids(Class<? extends Fragment> tab) {
        List<String> out = new ArrayList<>();
        ListView list = list(tab);
        // The loop condition checks list for null so a tab without a view yields an empty list
        // instead of failing.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) out.add(((Affiliate) list.getAdapter().getItem(i)).getJid());
        return out;
    }

    private void showsIn(final Class<? extends Fragment> tab, final String jid) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return jids(tab).contains(jid);
            }
        });
    }

    /**
     * indexOf gives -1 when the address is absent, so every call comes after showsIn has seen it;
     * passing a null convertView inflates a new row.
     */
    private View row(Class<? extends Fragment> tab, String jid) {
        ListView list = list(tab);
        return list.getAdapter().getView(jids(tab).indexOf(jid), null, list);
    }
}

/*
 * Checks the admin discovery screen, which opens from a toolbar item that the moderator account
 * sees and a plain user does not. The screen is read by position: under the content view's first
 * child, child 0 is the search field, child 1 the search button and child 2 the list of DiscoItem
 * rows. shown and at read that list's jids and nodes. One test browses the server and searches its
 * directory, one runs two ad-hoc commands through DataFormActivity, and one checks the hidden
 * admin item.
 */
package com.eldezo.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.eldezo.R;
import com.eldezo.android.DiscoItem;
import com.eldezo.android.MemberAdapter.Users;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.packet.VCard;

public class DiscoveryTest extends Users {
    /**
     * An adapter that is not set yet counts as an empty list, so waits can start before the first
     * result arrives.
     */
    static List<String> shown(ListView list) {
        List<String> jids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            jids.add(((DiscoItem) list.getAdapter().getItem(i)).getJid());
        }
        return jids;
    }

    static boolean adminItemShown(MainActivity main) {
        // Idles the main looper first, so menu changes posted after login apply before visibility
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.admin).isVisible();
    }

    /** The server's admin (as the server's configuration makes "moderator") opens discovery from the main menu. */
    private static SDiscovery openDiscovery() throws Exception {
        try {
            // The moderator account has a fixed name, so where it already exists on the server the
            // creation throws and the exception is ignored.
            newUser("moderator", "secret1").disconnect();
        } catch (XMPPException madeByAnEarlierRun) {
        }
        MainActivity main = login("moderator");
        assertTrue(adminItemShown(main));
        shadowOf(main).clickMenuItem(R.id.admin);
        return follow(SDiscovery.class);
    }

    /** Taps the item of that node once it is listed. */
    private static void tap(ListView list, String node) throws Exception {
        // performItemClick with a null view passes the row's position and id 0 to the list's click
        // listener.
        waitUntil(() -> at(list, node) >= 0);
        list.performItemClick(null, at(list, node), 0);
    }

    private static int at(ListView list, String node) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Returns the first row whose node equals the given one, or -1 when none does.
            if (node.equals(((DiscoItem) list.getAdapter().getItem(i)).getNode())) return i;
        }
        return -1;
    }

    @Test
    public void adminBrowsesTheServerAndSearchesItsDirectory() throws Exception {
        XMPPConnection listed = peer("dlisted");
        VCard card = new VCard();
        card.setNickName("Listed");
        card.save(listed);
        SDiscovery screen = openDiscovery();
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(2);
        // Waits for the first server listing to include the directory entry.
        waitUntil(() -> shown(list).contains("vjud.service.example"));

        // the search button looks the typed name up in the directory; back returns to the server
        ((EditText) root.getChildAt(0)).setText(bare(listed).split("@")[0]);
        root.getChildAt(1).performClick();
        waitUntil(() -> shown(list).contains(bare(listed)));
        // Exactly one row means the search results replace the server listing rather than adding
        // to it.
        assertEquals(1, shown(list).size());
        screen.onBackPressed();
        waitUntil(() -> shown(list).contains("vjud.service.example"));
    }

    @Test
    public void adminRunsAServerCommandAndSeesItsResultForm() throws Exception {
        SDiscovery screen = openDiscovery();
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        tap(list, "http://jabber.org/protocol/commands");
        // ping answers with a note alone: the screen closes and the connection stays
        tap(list, "ping");
        DataFormActivity ping = follow(DataFormActivity.class);
        // ping's reply carries no form, so its DataFormActivity must finish on its own.
        waitUntil(ping::isFinishing);
        assertTrue(MelodyService.getInstance().isAuthenticated());

        tap(list, "http://jabber.org/protocol/admin#get-user-lastlogin");
        DataFormActivity command = follow(DataFormActivity.class);
        ViewGroup form = (ViewGroup) ((ViewGroup) command.findViewById(android.R.id.content)).getChildAt(0);
        waitUntil(() -> text(form, "Jabber ID *") != null);
        // The form's first child holds the fields group at index 0 and the submit button at index
        // 1; the Jabber ID entry is the group's last child.
        ViewGroup fields = (ViewGroup) ((ViewGroup) form.getChildAt(0)).getChildAt(0);
        ((EditText) fields.getChildAt(fields.getChildCount() - 1)).setText("moderator@" + HOST);
        ((ViewGroup) form.getChildAt(0)).getChildAt(1).performClick();
        // Both labels of the result form must appear after submitting.
        waitUntil(() -> text(form, "Last login") != null && text(form, "Online") != null);
    }

    @Test
    public void otherUsersHaveNoAdminItem() throws Exception {
        XMPPConnection me = peer("dplain");
        String name = bare(me).split("@")[0];
        me.disconnect();
        assertFalse(adminItemShown(login(name)));
    }
}

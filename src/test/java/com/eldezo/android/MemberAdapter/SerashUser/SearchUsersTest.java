/*
 * Drives the friend search screen end to end against a live server. openSearch logs a user in and
 * opens the search from the main screen's menu, and search types a query and presses the search
 * button. One test finds a peer by part of its name, reads the card fields in the result row and
 * sends a friend request twice. The other checks that a two-letter query starts no search and that
 * an unknown name ends with an empty list and a toast.
 */
package com.eldezo.android.MemberAdapter.SerashUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.eldezo.R;
import com.eldezo.android.MemberAdapter.Users;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import other.melody.ejabberd.XMPPConnection;
import other.melody.xmpp.packet.VCard;

public class SearchUsersTest extends Users {
    /**
     * The user must already exist with password secret1, because login types that password; follow
     * then hands back the search screen the menu item started.
     */
    static SerashUsers openSearch(String myName) throws Exception {
        shadowOf(login(myName)).clickMenuItem(R.id.frinds_search);
        return follow(SerashUsers.class);
    }

    /**
     * Fills the query box and clicks the button synchronously; any network work it starts finishes
     * later, so callers wait on the list or the progress view.
     */
    static void search(SerashUsers screen, String text) {
        ((EditText) screen.findViewById(R.id.search_friends_edit)).setText(text);
        screen.findViewById(R.id.friends_search_button).performClick();
    }

    @Test
    public void userFoundByNameIsAddedAsFriend() throws Exception {
        String myName = uniqueName("sme");
        // The account is only created here; the app logs in with it later, so the setup connection
        // is closed at once.
        newUser(myName, "secret1").disconnect();
        // The peer goes into the shared peers list, so it is disconnected after the test.
        final XMPPConnection found = peer("sfound");
        VCard card = new VCard();
        card.setNickName("Found Person");
        card.setAddressFieldHome("CTRY", "Oman");
        card.setOrganization("Male");
        card.setField("BDAY", "1:1:2000");
        card.save(found);
        // The local part of the peer's JID, for example "sfound7" from "sfound7@host", is what the
        // result row shows as its JID.
        String name = bare(found).split("@")[0];

        final SerashUsers screen = openSearch(myName);
        final ListView results = (ListView) screen.findViewById(R.id.search_friends_rv);
        // Drops the last two characters, so a nine-character name is searched as its first seven,
        // which checks that a partial name still finds the user.
        search(screen, name.substring(0, name.length() - 2));
        // Both conditions are needed: the count alone can be 1 before the progress view is hidden
        // at the end of the search.
        waitUntil(() -> results.getCount() == 1 && screen.findViewById(R.id.search_friends_progress).getVisibility() == View.GONE);
        // Under Robolectric a ListView builds no rows until asked, so without this getChildAt(0)
        // would be null.
        shadowOf(results).populateItems();
        View row = results.getChildAt(0);
        assertEquals(name, ((android.widget.TextView) row.findViewById(R.id.search_friends_jid)).getText().toString());
        assertNotNull(text(row, "Found Person"));
        assertNotNull(text(row, "Oman"));
        assertNotNull(text(row, "Male"));
        assertNotNull(text(row, "1:1:2000"));

        // The first tap sends the request and shows the "request sent" text.
        row.findViewById(R.id.search_friends_add).performClick();
        assertNotNull(text(screen.getWindow().getDecorView(), screen.getString(R.string.requestsent)));
        // Waits until the request reaches the peer's roster, so the second tap runs against a
        // contact that now exists.
        waitUntil(() -> found.getRoster().getEntry(myName + "@" + HOST) != null);
        // A second tap on the same row is expected to show the "previously added" message instead
        // of sending again.
        row.findViewById(R.id.search_friends_add).performClick();
        assertNotNull(text(screen.getWindow().getDecorView(), screen.getString(R.string.Thepersonyouhavepreviouslyadded)));
    }

    @Test
    public void shortOrUnknownNamesListNobody() throws Exception {
        String myName = uniqueName("sme");
        newUser(myName, "secret1").disconnect();
        SerashUsers screen = openSearch(myName);
        View progress = screen.findViewById(R.id.search_friends_progress);
        // The progress view is still gone right after the click, which shows that a two-letter
        // query starts no search at all.
        search(screen, "ab");
        assertEquals(View.GONE, progress.getVisibility());

        // a name nobody has: the search runs, the list stays empty and the screen says so
        search(screen, uniqueName("nobody"));
        // Checked right after the click, before any answer comes back, to prove that this query
        // did start a search.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(0, ((ListView) screen.findViewById(R.id.search_friends_rv)).getCount());
        // The "no information" text arrives as a toast, not in the list.
        assertEquals(screen.getString(R.string.Noinformationavailable), ShadowToast.getTextOfLatestToast());
    }
}

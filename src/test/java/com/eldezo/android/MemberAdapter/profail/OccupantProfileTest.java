/*
 * Opens a group-chat occupant's profile from a message avatar and adds that occupant as a friend.
 * A peer creates a room whose configuration shows real JIDs to anyone, joins it under the nick
 * patnick and answers as the app would. The app's user then joins the room from the rooms tab,
 * taps the avatar of the peer's message and checks that the page shows the occupant's nick, real
 * JID, resource and presence. Tapping add must then place the user on the peer's roster.
 */
package com.eldezo.android.MemberAdapter.profail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.MemberAdapter.Users;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.room.Groupx;
import com.eldezo.android.room.Rooms;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Presence;
import other.melody.xmpp.Form;
import other.melody.xmpp.muc.MultiUserChat;

public class OccupantProfileTest extends Users {
    @Test
    public void occupantsProfileShowsTheRealUserAndAddsThemAsFriend() throws Exception {
        String myName = uniqueName("ome");
        // The account only needs to exist; the app logs in with it below.
        newUser(myName, "secret1").disconnect();
        XMPPConnection peer = peer("oocc");
        // Lets the profile page's version query get an answer, which the wait on the add button
        // below relies on.
        ContactProfileTest.answerAsTheApp(peer);
        String room = uniqueName("room") + "@conference.chat.example";
        MultiUserChat muc = new MultiUserChat(peer, room);
        // Creating the room also joins the peer under the nick patnick.
        muc.create("patnick");
        Form form = muc.getConfigurationForm().createAnswerForm();
        // The whois field set to "anyone" lets every occupant see real JIDs, which the page needs
        // to show the peer's bare JID.
        form.setAnswer("muc#roomconfig_whois", Collections.singletonList("anyone"));
        muc.sendConfigurationForm(form);
        // Presence sent to the room address with the nick gives the occupant its status text and
        // chat mode.
        appPresence(peer, room + "/patnick", "in the room", Presence.Mode.chat);

        // rooms tab, the room, join; then the peer's message in the room chat and its avatar
        MainActivity main = login(myName);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpagerx);
        // Tab 2 of the pager holds the rooms list.
        pager.setCurrentItem(2);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Forces the rooms list to reload, so it includes the room created just above.
            if (f instanceof Rooms) ((Rooms) f).onRefresh();
        }
        ListView rooms = (ListView) pager.findViewById(R.id.recyclerView);
        // A one-element array, because the lambda can only capture effectively final locals but
        // has to report the position it found.
        int[] at = {-1};
        waitUntil(() -> {
            for (int i = 0; rooms.getAdapter() != null && i < rooms.getAdapter().getCount(); i++) {
                // Rooms are matched by full room address; if the room shows up more than once, the
                // last match is kept.
                if (room.equals(((Groupx) rooms.getAdapter().getItem(i)).room)) at[0] = i;
            }
            return at[0] >= 0;
        });
        rooms.performItemClick(null, at[0], 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.positive_button).performClick();
        waitForStart(ActivityChatDetails.class);
        ListView lines = (ListView) follow(ActivityChatDetails.class).findViewById(R.id.listview);
        // Sent only after the chat screen is up, so the message reaches the open list.
        muc.sendMessage("hello all");
        waitUntil(() -> text(lines, "hello all") != null);
        View line = text(lines, "hello all");
        while (line.getParent() != lines) line = (View) line.getParent();
        line.findViewById(R.id.avater).performClick();

        PageProfailShow page = follow(PageProfailShow.class);
        // Waits until both the add button and the name are filled in, because they load
        // separately.
        waitUntil(() -> page.findViewById(R.id.addfrind).isEnabled() && textOf(page, R.id.myname).length() > 0);
        assertEquals("patnick", textOf(page, R.id.myname));
        // The real bare JID can only be shown because the room's whois setting exposes it.
        assertEquals(bare(peer), textOf(page, R.id.profile1_email_tv));
        assertEquals("test", textOf(page, R.id.profile1_resurse_tv));
        assertEquals(page.getString(R.string.Available), textOf(page, R.id.status_icon));
        assertEquals("in the room", textOf(page, R.id.status_title));

        page.findViewById(R.id.addfrind).performClick();
        assertNotNull(text(page.getWindow().getDecorView(), page.getString(R.string.requestsent)));
        // The request counts as delivered once the app's user appears in the peer's roster.
        waitUntil(() -> peer.getRoster().getEntry(myName + "@" + HOST) != null);
    }
}

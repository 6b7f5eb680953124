/*
 * Exercises the friends list held by the Member fragment on the main screen. It covers presence
 * text and icon and the saved avatar, the toolbar search holding through presence updates, adding
 * a friend from the menu, answering subscription requests and accepting a room invitation. Peers
 * act from their own server connections, and presences() records what those peers receive, so
 * tests can wait on what the app sent as well as on what it shows. friends() finds the list anew
 * on each call.
 */
package com.eldezo.android.MemberAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.eldezo.R;
import com.eldezo.android.Constants;
import com.eldezo.android.MainScreen;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.talk.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import other.melody.ejabberd.SmackRoster;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.Presence;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.VCard;

public class MemberTest extends MainScreen {
    private MainActivity main;

    private RecyclerView friends() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The fragment's root view is itself the RecyclerView; null when no Member fragment is
            // attached.
            if (f instanceof Member) return (RecyclerView) f.getView();
        }
        return null;
    }

    private static List<String> presences(XMPPConnection peer) {
        // Synchronized because packets are added from the connection's thread while the test reads
        // from its own.
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        // Stored as type and bare sender, e.g. "subscribe guest@host", matching the strings the
        // tests wait for.
        peer.addPacketListener(p -> got.add(((Presence) p).getType() + " " + p.getFrom().split("/")[0]),
                new PacketTypeFilter(Presence.class));
        return got;
    }

    @Test
    public void friendsShowTheirPresenceAndAvatar() throws Exception {
        String name = uniqueName("fr");
        XMPPConnection friend = peer("pal");
        // Made friends on the server before the app signs in, so the friend is in the roster from
        // the start.
        befriend(name, friend);
        VCard card = new VCard();
        card.setAvatar("avatar!".getBytes());
        card.save(friend);
        // Do-not-disturb mode with a status text; the row shows the text and the busy icon.
        friend.sendPacket(new Presence(Presence.Type.available, "busy day", 0, Presence.Mode.dnd));
        main = signIn(name);
        View row = rowOf(friends(), bare(friend).split("@")[0]);
        shows(row, "busy day");
        ImageView presence = row.findViewById(R.id.statusicon);
        assertEquals(R.drawable.presence_busy, shadowOf(presence.getDrawable()).getCreatedFromResId());
        File avatar = new File(Constants.PATH + "/" + bare(friend));
        // The seven bytes of "avatar!" are saved under Constants.PATH in a file named by the
        // friend's bare address.
        waitUntil(() -> avatar.length() == 7);
    }

    @Test
    public void theFriendsSearchHoldsWhenAFriendChangesPresence() throws Exception {
        String name = uniqueName("fs");
        XMPPConnection kept = peer("kept"), other = peer("other");
        befriend(name, kept, other);
        main = signIn(name);
        String otherName = bare(other).split("@")[0];
        rowOf(friends(), otherName);
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_searchv).getActionView();
        search.setQuery("kept", false);
        // The search text keeps only matching friends, so the other row disappears.
        waitUntil(() -> row(friends(), otherName) == null);

        // both change presence; the list, redrawn with the kept friend's new status, still leaves the other out
        other.sendPacket(new Presence(Presence.Type.available, "back", 0, Presence.Mode.chat));
        kept.sendPacket(new Presence(Presence.Type.available, "here", 0, Presence.Mode.chat));
        shows(rowOf(friends(), bare(kept).split("@")[0]), "here");
        assertNull(row(friends(), otherName));
    }

    private void addFriend(String text) {
        // Clicks the add menu item, types into the dialog's view and confirms.
        shadowOf(main).clickMenuItem(R.id.add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued work so the toast and any request are done before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFriendIsAddedFromTheMenuOnce() throws Exception {
        XMPPConnection pal = peer("new");
        List<String> got = presences(pal);
        main = login(uniqueName("adder"));

        addFriend(" ");
        // Blank input is ignored without any toast.
        assertNull(ShadowToast.getLatestToast());
        addFriend(bare(pal).split("@")[0]);
        assertEquals(main.getString(R.string.requestsent), ShadowToast.getTextOfLatestToast());
        // The bare name was enough: the peer receives a subscribe from the signed-in user.
        waitUntil(() -> got.contains("subscribe " + me));
        rowOf(friends(), bare(pal).split("@")[0]);
        addFriend(bare(pal));
        // The full address of a friend already in the list is refused with the already-added
        // notice.
        assertEquals(main.getString(R.string.Thepersonyouhavepreviouslyadded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriptionRequestsAreAcceptedOrRefused() throws Exception {
        XMPPConnection asks = peer("asks"), other = peer("other");
        // Manual mode stops this peer's roster from answering subscription requests by itself.
        asks.getRoster().setSubscriptionMode(SmackRoster.SubscriptionMode.manual);
        List<String> toAsks = presences(asks), toOther = presences(other);
        main = login(uniqueName("asked"));
        for (XMPPConnection c : new XMPPConnection[]{asks, other}) {
            Presence subscribe = new Presence(Presence.Type.subscribe);
            subscribe.setTo(me);
            c.sendPacket(subscribe);
        }

        rowOf(friends(), bare(asks).split("@")[0]).findViewById(R.id.addfrind).performClick();
        // Accepting sends subscribed and also asks for a subscription back.
        waitUntil(() -> toAsks.contains("subscribed " + me) && toAsks.contains("subscribe " + me));
        rowOf(friends(), bare(other).split("@")[0]).findViewById(R.id.delfrind).performClick();
        // Refusing sends unsubscribed and drops the peer from the shared contact listener.
        waitUntil(() -> toOther.contains("unsubscribed " + me) && Global.contactListener.getContact(bare(other)) == null);
    }

    @Test
    public void aRoomInvitationIsJoined() throws Exception {
        String room = uniqueName("party");
        MultiUserChat muc = room(peer("host"), room, "hostess");
        main = login(uniqueName("guest"));
        // The invitation shows as a row named after the room in the friends list, and its add
        // button joins.
        muc.invite(me, "come");

        rowOf(friends(), room).findViewById(R.id.addfrind).performClick();
        // A second occupant shows the app joined the room.
        waitUntil(() -> muc.getOccupantsCount() == 2);
    }
}

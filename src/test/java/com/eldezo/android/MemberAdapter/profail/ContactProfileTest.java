/*
 * Opens a friend's profile from the friends list and checks everything it loads from the server
 * and from the friend's client. answerAsTheApp makes a peer connection answer the way another copy
 * of the app would: it replies to version requests and to friend-count queries. The first test
 * fills the friend's card, presence and paid distinction, then checks each field on the profile
 * page, the saved avatar file, the add, copy and photo buttons. The second opens the page with the
 * service offline and checks that copying the status does nothing.
 */
package com.eldezo.android.MemberAdapter.profail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.eldezo.R;
import com.eldezo.android.Constants;
import com.eldezo.android.MemberAdapter.Users;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.imageslider.FullScreenViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.FromContainsFilter;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.Presence;
import other.melody.xmpp.packet.VCard;
import other.melody.xmpp.packet.Version;

public class ContactProfileTest extends Users {
    /**
     * Avatar bytes that both profile tests and OwnProfileTest upload and compare against the file
     * the app writes.
     */
    static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);

    /** The peer answers as another copy of the app would: its client version and its friend count. */
    static void answerAsTheApp(XMPPConnection peer) {
        // Listens to every packet type; the two branches below pick out the requests to answer.
        peer.addPacketListener(p -> {
            // Only version GET requests get a reply, which copies the request's packet id so the
            // asker can match the result to its request.
            if (p instanceof Version && ((IQ) p).getType() == IQ.Type.GET) {
                Version v = new Version();
                v.setType(IQ.Type.RESULT);
                v.setPacketID(p.getPacketID());
                v.setTo(p.getFrom());
                v.setName("Eldezo");
                v.setVersion("3.3.1");
                peer.sendPacket(v);
            } else if (p instanceof Message && p.getProperty("test") != null) {
                Message m = new Message(p.getFrom(), Message.Type.normal);
                m.setProperty("mael7", 4);
                m.setThread(bare(peer));
                peer.sendPacket(m);
            }
        }, new PacketTypeFilter(Packet.class));
    }

    @Test
    public void friendsProfileShowsCardPresenceVersionCountAndBadge() throws Exception {
        // Both accounts start as plain connections only so that befriend can make them mutual
        // friends.
        XMPPConnection me = peer("pme");
        XMPPConnection friend = peer("pfr");
        befriend(me, friend);
        String fj = bare(friend);
        String myName = bare(me).split("@")[0];
        // Disconnected so that the app can log in as the same user.
        me.disconnect();
        VCard card = new VCard();
        card.setNickName("Pat Friend");
        card.setAddressFieldHome("CTRY", "Egypt");
        card.setField("BDAY", "5:3:1990");
        card.setOrganization("Male");
        // The saved avatar should come back byte for byte in the app's image folder.
        card.setAvatar(PNG);
        card.save(friend);
        // Registered before the presence goes out, so the page's version and count queries find a
        // listener.
        answerAsTheApp(friend);
        // Sent to everyone, so the app receives "at work" in away mode once it logs in.
        appPresence(friend, null, "at work", Presence.Mode.away);
        // the friend buys the silver distinction from the server bot, as its app's store does
        PacketCollector bot = friend.createPacketCollector(new FromContainsFilter("server.example"));
        // Three requests for 10000, then one for 30000, each sent as a body and subject pair to
        // the bot.
        for (String[] request : new String[][]{{"nkatsaddnew", "10000"}, {"nkatsaddnew", "10000"}, {"nkatsaddnew", "10000"}, {"settmyz", "30000"}}) {
            Message m = new Message("server.example", Message.Type.chat);
            m.setBody(request[0]);
            m.setSubject(request[1]);
            friend.sendPacket(m);
        }
        // One reply per request, four in all, each awaited for up to 20 seconds; a timeout gives
        // null and fails here.
        for (int i = 0; i < 4; i++) assertNotNull(bot.nextResult(20000));

        // Tapping the picture in the friend's row opens the profile page.
        friendRow(login(myName), fj).findViewById(R.id.contactlist_picp).performClick();
        PageProfailShow page = follow(PageProfailShow.class);
        // These four values come from separate server round trips, so the test waits until all of
        // them are filled in before it asserts anything.
        waitUntil(() -> textOf(page, R.id.myname).equals("Pat Friend") && textOf(page, R.id.version).length() > 0
                && page.findViewById(R.id.addfrind).isEnabled() && textOf(page, R.id.altmez).length() > 0);
        assertEquals(page.getString(R.string.Silver_haracterization), textOf(page, R.id.altmez));
        assertEquals("Egypt", textOf(page, R.id.addres));
        assertEquals("5:3:1990", textOf(page, R.id.mylad));
        assertEquals("Male", textOf(page, R.id.frommy));
        assertEquals("at work", textOf(page, R.id.status_title));
        // Away mode is shown as the localized "away" text.
        assertEquals(page.getString(R.string.away), textOf(page, R.id.status_icon));
        // The version field joins the reply's name and version with a newline.
        assertEquals("Eldezo\n3.3.1", textOf(page, R.id.version));
        assertEquals("[7]", textOf(page, R.id.frindnumber));
        // The avatar is written to a file under Constants.PATH named after the friend's bare JID.
        assertArrayEquals(PNG, Files.readAllBytes(new File(Constants.PATH + "/" + fj).toPath()));

        // already a friend: the add button says so and turns off
        page.findViewById(R.id.addfrind).performClick();
        assertNotNull(text(page.getWindow().getDecorView(), page.getString(R.string.Thepersonyouhavepreviouslyadded)));
        // The button is disabled once it has reported the existing friendship.
        assertFalse(page.findViewById(R.id.addfrind).isEnabled());

        page.findViewById(R.id.copystatus).performClick();
        ClipboardManager clip = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the presence status text on the clipboard.
        assertEquals("at work", clip.getPrimaryClip().getItemAt(0).getText().toString());

        page.findViewById(R.id.myphoto).performClick();
        Intent full = shadowOf(page).getNextStartedActivity();
        assertEquals(FullScreenViewActivity.class.getName(), full.getComponent().getClassName());
        // The full-screen viewer gets the path of the avatar file saved above.
        assertEquals(Constants.PATH + "/" + fj, full.getStringExtra("image"));
    }

    @Test
    public void theStatusCopiesWhileOffline() throws Exception {
        XMPPConnection me = peer("ome");
        XMPPConnection friend = peer("ofr");
        befriend(me, friend);
        String myName = bare(me).split("@")[0];
        me.disconnect();
        // The row is found while online, so the friend list has loaded.
        View picture = friendRow(login(myName), bare(friend)).findViewById(R.id.contactlist_picp);
        // Taken offline before the tap, so the page cannot load the friend's status.
        MelodyService.getInstance().disconnect();
        picture.performClick();
        PageProfailShow page = follow(PageProfailShow.class);
        // no status was loaded: there is nothing to copy
        page.findViewById(R.id.copystatus).performClick();
        // No toast at all: with nothing to copy the button neither copies nor reports anything.
        assertNull(ShadowToast.getLatestToast());
    }
}

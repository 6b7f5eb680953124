/*
 * Tests room chat through the app, with a peer account that creates the room under the nick
 * "peer". It covers sending and receiving in a chosen colour, refusal while disconnected, occupant
 * actions and private messages, that announcement animations end their timer threads, that the nav
 * drawer's items follow the user's affiliation, and invite, reload and leave. enter fills the
 * shared fields below, and assertNav and openNav drive the drawer.
 */
package com.eldezo.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.UserRoomItem;
import com.eldezo.android.nawrs.MelodyService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;
import other.melody.xmpp.Form;
import other.melody.xmpp.muc.MultiUserChat;

public class RoomChatTest extends ChatScreens {
    /**
     * A user name and a room name unique to each test instance. The room name gets the ROOMS
     * suffix.
     */
    private final String me = uniqueName("rc");
    private final String room = uniqueName("room") + ROOMS;
    private XMPPConnection peer;
    private MultiUserChat peerRoom;
    private PacketCollector toPeer;
    private ActivityController<ActivityChatDetails> screen;
    private ActivityChatDetails chat;

    /**
     * Creates the peer and the room, then opens the room screen for the user by way of the rooms
     * tab. Each test calls it before touching any field, except that the invite test registers its
     * listener first.
     */
    private void enter() throws Exception {
        peer = newUser(uniqueName("rp"), "secret1");
        peerRoom = createRoom(peer, room, "peer");
        toPeer = messages(peer);
        screen = joinFromRoomsTab(login(me), room);
        chat = screen.get();
    }

    /**
     * Fills the input and taps send on the given screen, which can also be the private chat.
     */
    private void say(ActivityChatDetails on, String text) {
        ((EditText) on.findViewById(R.id.messageInput)).setText(text);
        on.findViewById(R.id.SendButton).performClick();
    }

    @Test
    public void roomMessagesGoBothWaysInTheChosenColour() throws Exception {
        enter();
        // The stored "msgcolornew" value is carried unchanged as the thread of the sent message,
        // as the check below shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("msgcolornew", "GREEN/12:31:2099").commit();
        say(chat, "hello room");
        Message got = next(toPeer, m -> "hello room".equals(m.getBody()));
        assertEquals(room + "/" + me, got.getFrom());
        assertEquals("GREEN/12:31:2099", got.getThread());
        waitUntil(() -> row(chat, "hello room", true).getReceived() == ChatsDetails.Reciv.stlam);
        Spanned nick = (Spanned) ((TextView) rowView(chat, row(chat, "hello room", true)).findViewById(R.id.room_message_jid)).getText();
        assertEquals(me, nick.toString());
        // The user's nick in the row is coloured according to that preference.
        assertEquals(-11751600, nick.getSpans(0, nick.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        int rows = shown(chat).size();
        // A second tap on send adds no row.
        chat.findViewById(R.id.SendButton).performClick();
        assertEquals(rows, shown(chat).size());

        peerRoom.sendMessage("hi there");
        waitUntil(() -> row(chat, "hi there", false) != null);
        assertEquals("peer", row(chat, "hi there", false).getNick());

        // Once the connection is dropped, sending is refused: the text stays in the input and a
        // no-connection toast is shown.
        MelodyService.getInstance().getConnection(MelodyService.accuntsfull).disconnect();
        say(chat, "not sent");
        assertEquals("not sent", textOf(chat.findViewById(R.id.messageInput)));
        assertEquals(text(R.string.Noconnectioncurrentlyavailable), textOf(ShadowToast.getLatestToast().getView()));
    }

    @Test
    public void anOccupantGetsAPrivateMessageAndBackReturnsToTheRoom() throws Exception {
        enter();
        shadowOf(chat).clickMenuItem(R.id.sidebar);
        slide(chat);
        ListView occupants = (ListView) chat.findViewById(R.id.right_drawer);
        // Four drawer entries are expected: a moderator header with "(1)" first, then room/peer at
        // position 1.
        waitUntil(() -> occupants.getAdapter() != null && occupants.getAdapter().getCount() == 4);
        assertEquals(text(R.string.moderator) + " (1)", ((UserRoomItem) occupants.getAdapter().getItem(0)).getName());
        assertEquals(room + "/peer", ((UserRoomItem) occupants.getAdapter().getItem(1)).getJid());
        // Long-pressing the peer offers three items, and item 1 writes "peer: " into the input.
        occupants.getOnItemLongClickListener().onItemLongClick(occupants, null, 1, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, shadowOf(menu).getItems().length);
        shadowOf(menu).clickOnItem(1);
        assertEquals("peer: ", textOf(chat.findViewById(R.id.messageInput)));

        // Tapping an occupant opens a private chat. The room screen is paused and stopped before
        // that screen opens, and destroyed after it.
        occupants.performItemClick(null, 1, 0);
        screen.pause().stop();
        ActivityChatDetails pm = open(ActivityChatDetails.class).get();
        screen.destroy();
        // Reads the static field "player" through reflection, which get(null) allows only for a
        // static field. It must still be set after the room screen is destroyed.
        Field player = ActivityChatDetails.class.getDeclaredField("player");
        player.setAccessible(true);
        assertNotNull("the private chat keeps its player", player.get(null));
        say(pm, "psst");
        Message got = next(toPeer, m -> "psst".equals(m.getBody()));
        assertEquals(room + "/" + me, got.getFrom());
        // A reply addressed to room/me reaches the user as a private message through the room.
        Message reply = new Message(room + "/" + me, Message.Type.chat);
        reply.setBody("whisper back");
        peer.sendPacket(reply);
        waitUntil(() -> row(pm, "whisper back", false) != null);

        pm.onBackPressed();
        assertTrue(pm.isFinishing());
        // Back finishes the private chat and starts the room screen again, with the room as the
        // "jid" extra.
        assertEquals(room, started().getStringExtra("jid"));
    }

    /**
     * Threads of java.util.Timer are named "Timer-" plus a number by default. The live ones are
     * gathered so that the new ones can be told apart.
     */
    private static Set<Thread> timers() {
        Set<Thread> live = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-") && t.isAlive()) live.add(t);
        }
        return live;
    }

    @Test
    public void twoAnnouncementsInARowBothStopTheirAnimation() throws Exception {
        enter();
        // Timer threads that were alive before the announcements are left out of the check.
        Set<Thread> before = timers();
        MultiUserChat announcer = new MultiUserChat(newUser(uniqueName("ra"), "secret1"), room);
        // A third account joins under a fixed nick and posts the same announcement twice in a row.
        announcer.join("\u0627\u0644\u062a\u0645\u064a\u0632");
        announcer.sendMessage("x: winner8");
        announcer.sendMessage("x: winner8");
        waitUntil(() -> row(chat, "x: winner8", false) != null);
        Set<Thread> started = timers();
        started.removeAll(before);
        // Each poll drops the threads that have ended, and the wait ends once none of the new
        // timers is still alive.
        waitUntil(() -> {
            started.removeIf(t -> !t.isAlive());
            return started.isEmpty();
        });
    }

    @Test
    public void theNavigationDrawerFollowsOnesAffiliation() throws Exception {
        enter();
        // The flags are given for items 1, 2, 3 and 15: none for a plain member, items 2 and 3 for
        // admin, and all four for owner.
        assertNav("none", R.string.participant, false, false, false, false);
        assertEquals(me, textOf(chat.findViewById(R.id.myname)));
        peerRoom.grantAdmin(me + "@" + HOST);
        assertNav("admin", R.string.admin, false, true, true, false);
        peerRoom.grantOwnership(me + "@" + HOST);
        assertNav("owner", R.string.owner, true, true, true, true);
    }

    @Test
    public void theNavigationDrawerInvitesReloadsTheHistoryAndLeaves() throws Exception {
        String guestName = uniqueName("rg");
        List<String> invited = new CopyOnWriteArrayList<>();
        // Registered on the guest's connection before enter, it records the room named in each
        // invitation.
        MultiUserChat.addInvitationListener(newUser(guestName, "secret1"), (c, r, inviter, reason, password, m) -> invited.add(r));
        enter();
        Form form = peerRoom.getConfigurationForm().createAnswerForm();
        // The room must allow invites before the user can invite from the drawer.
        form.setAnswer("muc#roomconfig_allowinvites", true);
        peerRoom.sendConfigurationForm(form);
        say(chat, "kept");
        waitUntil(() -> row(chat, "kept", true).getReceived() == ChatsDetails.Reciv.stlam);

        // Item 4 opens a text dialog. The guest's name is typed in and confirmed.
        openNav(chat).performIdentifierAction(R.id.text_with_badge_item_4, 0);
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(invite).getView()).setText(guestName);
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> invited.contains(room));

        // Item 513 finishes the screen and opens a new one, which reloads the history, so "kept"
        // is shown again.
        openNav(chat).performIdentifierAction(R.id.text_with_badge_item_513, 0);
        assertTrue(chat.isFinishing());
        ActivityChatDetails reloaded = open(ActivityChatDetails.class).get();
        assertNotNull(row(reloaded, "kept", true));

        // Item 6 leaves the room: the screen finishes, the peer no longer sees the user, and the
        // service drops the room from its joined conferences.
        openNav(reloaded).performIdentifierAction(R.id.text_with_badge_item_6, 0);
        assertTrue(reloaded.isFinishing());
        waitUntil(() -> peerRoom.getOccupant(room + "/" + me) == null);
        assertFalse(MelodyService.getInstance().getJoinedConferences(MelodyService.accuntsfull).containsKey(room));
    }

    /** The drawer names the affiliation and shows items 1, 2, 3, 15 as given. */
    private void assertNav(String affiliation, int label, boolean... shown) throws Exception {
        // Waits until the service's copy of the room reports the expected affiliation for the
        // user, then reads the drawer. shown needs at least four values.
        waitUntil(() -> affiliation.equals(MelodyService.getInstance().getConferencesHash(MelodyService.accuntsfull)
                .get(room).getOccupant(room + "/" + me).getAffiliation()));
        Menu items = openNav(chat);
        assertEquals(text(label), textOf(chat.findViewById(R.id.myadmin)));
        int[] ids = {R.id.text_with_badge_item_1, R.id.text_with_badge_item_2, R.id.text_with_badge_item_3, R.id.text_with_badge_item_15};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], items.findItem(ids[i]).isVisible());
        }
    }

    /**
     * Closes any open drawer, then opens the start drawer, running slide after each step. Returns
     * the menu of the NavigationView inside nav_viewz.
     */
    private static Menu openNav(ActivityChatDetails chat) {
        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).closeDrawers();
        slide(chat);
        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        slide(chat);
        return ((NavigationView) ((ViewGroup) chat.findViewById(R.id.nav_viewz)).getChildAt(0)).getMenu();
    }
}

/*
 * Tests the main screen's rooms tab. One test checks how ContactListenerRoom orders and replaces
 * entries. Others use rooms opened by peer accounts to check list order and occupant count, the
 * visitors dialog, a nickname clash, joining while offline, and the room info dialog with its
 * avatar. openRoomsTab logs in and waits until the list shows Rooms.mAdapter holding the given
 * room; row and tapAndChoose work on that list afterwards. joined checks both that the chat screen
 * was started for the room and that the expected nick appears among the occupants a peer sees.
 */
package com.eldezo.android.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.Chats.Tools;
import com.eldezo.android.Constants;
import com.eldezo.android.MainScreen;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.nawrs.MelodyService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;

import other.melody.xmpp.muc.MultiUserChat;

public class RoomsTest extends MainScreen {
    private MainActivity main;
    private ListView list;

    private void openRoomsTab(String name, String room) throws Exception {
        main = login(name);
        list = main.findViewById(R.id.recyclerView);
        // Also requires the list to be backed by the current static Rooms.mAdapter, not just to
        // have some adapter.
        waitUntil(() -> Rooms.mAdapter != null && list.getAdapter() == Rooms.mAdapter && position(room) >= 0);
    }

    private View row(String room) {
        // Builds a fresh row from the adapter with no convertView, so it works whether or not the
        // row is on screen.
        return list.getAdapter().getView(position(room), null, list);
    }

    private void tapAndChoose(String room, int button) {
        // The tap opens a dialog, and the button id picks the action: positive_buttonx opens the
        // visitors list, positive_button joins.
        list.performItemClick(row(room), position(room), 0);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /**
     * Returns its argument so it can be used inline, as with the Re_enter label.
     */
    private String content(String text) throws Exception {
        shows(main.findViewById(android.R.id.content), text);
        return text;
    }

    private void joined(MultiUserChat muc, String nick) throws Exception {
        assertEquals(muc.getRoom(), started(ActivityChatDetails.class).getStringExtra("jid"));
        // Passes once some occupant's full JID ends with "/" plus the nick.
        waitUntil(() -> {
            for (Iterator<String> it = muc.getOccupants(); it.hasNext(); ) {
                if (it.next().endsWith("/" + nick)) return true;
            }
            return false;
        });
    }

    private static Groupx room(String jid, String number) {
        Groupx g = new Groupx();
        g.room = jid;
        g.number = number;
        return g;
    }

    @Test
    public void theRoomListHoldsOneEntryARoomBusiestFirst() {
        // Adding counts 5, 30, 12, 20 gives b, d, c, a, so entries are ordered by the numeric
        // value, highest first; a string order would put "5" first.
        ContactListenerRoom list = new ContactListenerRoom();
        Groupx a = room("a", "5"), b = room("b", "30"), c = room("c", "12"), d = room("d", "20");
        list.addContact(a);
        list.addContact(b);
        list.addContact(c);
        list.addContact(d);
        assertEquals(Arrays.asList(b, d, c, a), list.mContactList);
        Groupx newA = room("a", "40"), newB = room("b", "1");
        // Adding "a" again with 40 replaces it and moves it to the top, and updating b to 1 moves
        // it last, so each room keeps one entry: a(40), d(20), c(12), b(1).
        list.addContact(newA);
        list.updateContact(newB);
        assertEquals(Arrays.asList(newA, d, c, newB), list.mContactList);
    }

    @Test
    public void roomsAreListedBusiestFirstAndJoinedFromTheVisitorsList() throws Exception {
        String quiet = uniqueName("quiet"), busy = uniqueName("busy"), name = uniqueName("rooms");
        MultiUserChat watch = room(peer("ra"), quiet, "alice");
        room(peer("rb"), busy, "bob");
        // carol is a second occupant of the busy room, giving it two against the quiet room's one.
        new MultiUserChat(peer("rc"), busy + ROOMS).join("carol");
        openRoomsTab(name, quiet + ROOMS);

        assertTrue(position(busy + ROOMS) < position(quiet + ROOMS));
        // The busy room's two occupants are shown as "2/100".
        assertEquals("2/100", ((TextView) row(busy + ROOMS).findViewById(R.id.room_list_occupantcount)).getText().toString());

        tapAndChoose(quiet + ROOMS, R.id.positive_buttonx);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listisx) != null);
        ListView visitors = ShadowDialog.getLatestDialog().findViewById(R.id.listisx);
        // The visitors list shows nicks, and the quiet room has only alice.
        assertEquals(1, visitors.getCount());
        assertEquals("alice", visitors.getAdapter().getItem(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.joine_button).performClick();
        assertNotNull(text(main.findViewById(android.R.id.content), main.getString(R.string.Joiningtheroom)));
        joined(watch, name);
    }

    @Test
    public void aTakenNickShowsTheServerErrorAndReEnterJoinsUnderAnother() throws Exception {
        String name = uniqueName("taken");
        // The existing occupant uses the app user's own name as a nick, so the app's join under
        // that nick clashes.
        MultiUserChat muc = room(peer("rt"), uniqueName("taken"), name);
        openRoomsTab(name, muc.getRoom());

        tapAndChoose(muc.getRoom(), R.id.positive_button);
        content("already in use");
        text(main.findViewById(android.R.id.content), content(main.getString(R.string.Re_enter))).performClick();
        // Re-entering retries with a dash added: a user "taken7" joins as "taken7-".
        joined(muc, name + "-");
    }

    @Test
    public void joiningWithoutAConnectionOffersARestart() throws Exception {
        String room = room(peer("ro"), uniqueName("off"), "olga").getRoom();
        openRoomsTab(uniqueName("offline"), room);
        // The app's connection is cut after the list has loaded, so the row can still be tapped
        // but the join cannot go through.
        MelodyService.getInstance().disconnect();

        tapAndChoose(room, R.id.positive_button);
        content(main.getString(R.string.Restart));
        // Nothing was started, so the chat screen did not open.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void roomInfoShowsTheRoomAvatarAndJoins() throws Exception {
        String name = uniqueName("info"), room = uniqueName("pic");
        MultiUserChat muc = room(peer("rp"), room, "pat");
        // room(...) took the bare name, while the upload, the list and the cache file all use the
        // full JID.
        room += ROOMS;
        upload(room);
        openRoomsTab(name, room);

        row(room).findViewById(R.id.room_icon).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog shows only the local part of the JID, before '@'.
        assertEquals(room.split("@")[0], ((TextView) info.findViewById(R.id.address)).getText().toString());
        File cached = new File(Constants.PATH + "/" + room);
        // Waits for a non-empty cache file named by the full JID and for a drawable in the
        // dialog's image.
        waitUntil(() -> cached.length() > 0 && ((ImageView) info.findViewById(R.id.image)).getDrawable() != null);
        info.findViewById(R.id.bt_send_message).performClick();
        joined(muc, name);
    }

    // as the room's owner does
    private static void upload(String room) throws Exception {
        // Posts a hand-built multipart body with one part, "f", whose filename is the converted
        // room JID plus ".jpg", the same name the avatar test later downloads.
        HttpURLConnection http = (HttpURLConnection) new URL("http://chat.example/upload/avaterUploadRoom.php").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("--xx\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + Tools.convertUnicode(room) + ".jpg\"\r\n\r\n").getBytes());
            // An 8×8 RGB JPEG with every pixel zero, written straight into the request body.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
            out.write("\r\n--xx--\r\n".getBytes());
        }
        // getResponseCode sends the request and waits for the reply; any status other than 200
        // fails the test.
        assertEquals(200, http.getResponseCode());
    }
}

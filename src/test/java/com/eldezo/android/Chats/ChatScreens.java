/*
 * Helpers for chat tests, built on AppTest. They log a fresh user in from the launcher and open
 * each activity the app starts, as the system would. They tap list rows chosen by a predicate and
 * drive peers, rooms and uploads from the server side. They also read the chat's rows back through
 * its adapter. The started-activity queue is shared: started peeks at it, while open and follow
 * consume from it.
 */
package com.eldezo.android.Chats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.AppTest;
import com.eldezo.android.MemberAdapter.ChatsAdeqter.Contactx;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.room.Groupx;
import com.eldezo.android.room.Rooms;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.Form;
import other.melody.xmpp.muc.MultiUserChat;

/** Steps the chat tests share. */
public abstract class ChatScreens extends AppTest {
    /**
     * Suffix that turns a room name into a room address on the conference service.
     */
    protected static final String ROOMS = "@conference.chat.example";
    /**
     * Base URL of the upload scripts; upload appends the script name.
     */
    protected static final String UPLOADS = "http://chathost.example/upload/";

    protected static MainActivity login(String name) throws Exception {
        // Creates the account through a separate connection and disconnects it, so the app logs in
        // as the only session.
        newUser(name, "secret1").disconnect();
        Activity login = launch();
        ((EditText) login.findViewById(R.id.account_jid)).setText(name);
        ((EditText) login.findViewById(R.id.account_password)).setText("secret1");
        login.findViewById(R.id.account_ok).performClick();
        // Waits until any activity start is pending; the peek leaves it queued for follow to take.
        waitUntil(() -> started() != null);
        return follow(MainActivity.class);
    }

    protected static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    protected static <T extends Activity> ActivityController<T> open(Class<T> type) {
        // Consumes the next started intent and runs the activity through create, start and resume.
        return Robolectric.buildActivity(type, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    protected static void tap(final ListView list, final Predicate<Object> accept) throws Exception {
        // A one-element array lets the lambda keep the found index between polls.
        final int[] at = {-1};
        waitUntil(() -> {
            // The adapter may still be unset, so it is checked on each pass. The loop ends at the
            // first accepted item, because at[0] becomes non-negative, and every rejected item
            // resets the index to -1.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() && at[0] < 0; i++) {
                at[0] = accept.test(list.getAdapter().getItem(i)) ? i : -1;
            }
            return at[0] >= 0;
        });
        // Clicks by position, with no row view and an id of 0.
        list.performItemClick(null, at[0], 0);
    }

    protected static ActivityController<ActivityChatDetails> chatWith(MainActivity main, XMPPConnection peer, String me) throws Exception {
        Message hi = new Message(me + "@" + HOST, Message.Type.chat);
        hi.setBody("hi");
        // The incoming "hi" makes the peer appear in the chats list, so there is a row to tap.
        peer.sendPacket(hi);
        // Strips the resource from the peer's full address, to match the jid on the chats row.
        String jid = StringUtils.parseBareAddress(peer.getUser());
        tap((ListView) main.findViewById(R.id.users_chats), o -> jid.equals(((Contactx) o).jid));
        return open(ActivityChatDetails.class);
    }

    protected static MultiUserChat createRoom(XMPPConnection peer, String room, String nick) throws Exception {
        MultiUserChat muc = new MultiUserChat(peer, room);
        muc.create(nick);
        // Submits a submit form with no fields set, which completes the room's creation.
        muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        return muc;
    }

    /** The rooms tab (refreshed as a swipe does), the room, join. */
    protected static ActivityController<ActivityChatDetails> joinFromRoomsTab(MainActivity main, String room) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpagerx);
        // Index 2 is the rooms page of the main pager.
        pager.setCurrentItem(2);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Rooms) {
                ((Rooms) f).onRefresh();
            }
        }
        tap((ListView) pager.findViewById(R.id.recyclerView), o -> room.equals(((Groupx) o).room));
        // Confirms the join in the dialog that tapping the room opens.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive_button).performClick();
        waitUntil(() -> started() != null);
        return open(ActivityChatDetails.class);
    }

    /** Draws a drawer's slide, which Robolectric does not. */
    protected static void slide(Activity chat) {
        // Fifty frames of 16 ms, about 800 ms. Each computeScroll advances the drawer's settle
        // animation by one step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            chat.findViewById(R.id.drawer_layout).computeScroll();
        }
    }

    /** Another client's upload of a file (its name kept as it is). */
    protected static void upload(String script, String name, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(UPLOADS + script).openConnection();
        c.setDoOutput(true);
        // The multipart body is written by hand: an opening boundary "xyz", one part named
        // fileToUpload with the given filename, then the data, then the closing boundary with its
        // trailing "--".
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--xyz\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + name
                    + "\"\r\n\r\n").getBytes("UTF-8"));
            out.write(data);
            out.write("\r\n--xyz--\r\n".getBytes("UTF-8"));
        }
        // Reading the response completes the request; its body is discarded.
        read(c.getInputStream());
    }

    protected static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies in 8 KB chunks until read returns -1 (a 0 would also stop it), then closes the
        // stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    protected static Message fileMessage(String to, Message.Type type, String file, String fileType) {
        Message m = new Message(to, type);
        // The body carries the file type as well, besides the file fields.
        m.setBody(fileType);
        m.setFile(file);
        m.setFileType(fileType);
        return m;
    }

    protected static PacketCollector messages(XMPPConnection c) {
        // The collector keeps every Message packet received from the moment it is created.
        return c.createPacketCollector(new PacketTypeFilter(Message.class));
    }

    protected static Message next(PacketCollector collector, Predicate<Message> accept) throws Exception {
        final Message[] got = {null};
        waitUntil(() -> {
            // Each poll drains queued messages until one is accepted. Rejected messages are
            // consumed and lost, so a later call cannot see them.
            for (Packet p; got[0] == null && (p = collector.pollResult()) != null; ) {
                got[0] = accept.test((Message) p) ? (Message) p : null;
            }
            return got[0] != null;
        });
        return got[0];
    }

    protected static String textOf(View v) {
        return ((TextView) v).getText().toString();
    }

    protected static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static List<ChatsDetails> shown(ActivityChatDetails chat) {
        ListView list = (ListView) chat.findViewById(R.id.listview);
        List<ChatsDetails> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((ChatsDetails) list.getAdapter().getItem(i));
        }
        return rows;
    }

    protected static ChatsDetails row(ActivityChatDetails chat, String content, boolean fromMe) {
        // Returns the first row with that content and direction, or null when there is none.
        return shown(chat).stream().filter(m -> content.equals(m.getContent()) && m.isFromMe() == fromMe).findFirst().orElse(null);
    }

    protected static ChatsDetails last(ActivityChatDetails chat, String type, boolean fromMe) throws Exception {
        final ChatsDetails[] m = {null};
        waitUntil(() -> {
            List<ChatsDetails> rows = shown(chat);
            // Only the newest row counts, and the wait lasts until it has the given type and
            // direction.
            m[0] = rows.isEmpty() ? null : rows.get(rows.size() - 1);
            return m[0] != null && type.equals(m[0].getType()) && m[0].isFromMe() == fromMe;
        });
        return m[0];
    }

    protected static View rowView(ActivityChatDetails chat, ChatsDetails m) {
        ListView list = (ListView) chat.findViewById(R.id.listview);
        // Scrolls the row into view and runs the looper so layout happens. The child index is then
        // the adapter index minus the first visible position; for example, row 12 with row 10
        // first visible is child 2. indexOf matches rows with equals.
        list.setSelection(shown(chat).indexOf(m));
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(shown(chat).indexOf(m) - list.getFirstVisiblePosition());
    }
}

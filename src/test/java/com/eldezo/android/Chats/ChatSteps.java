/*
 * Base class for chat tests. start must run first: it creates a user and a peer on the server,
 * logs the user in from the launcher, and fills the shared fields. fromApp collects every message
 * the app sends to the peer, which say and nextWith use to talk to the app and read its replies.
 * The static helpers read rows, menus and exported history from the activities.
 */
package com.eldezo.android.Chats;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.BuildConfig;
import com.eldezo.R;
import com.eldezo.android.AppTest;
import com.eldezo.android.nawrs.MainActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.xmpp.packet.ReceiptExtension;

/** Steps the chat tests share: a user logged in from the launcher, a peer, the chats tab, the chat's rows. */
abstract class ChatSteps extends AppTest {
    /**
     * All five fields are set by start and are used by the steps after it.
     */
    String me, myJid, peerJid;
    XMPPConnection peer;
    PacketCollector fromApp;
    MainActivity main;
    ListView chats;

    /** A new user and a peer (in the user's roster when asked); the user logs in from the launcher. */
    void start(boolean peerInRoster) throws Exception {
        me = uniqueName("me");
        String other = uniqueName("peer");
        myJid = me + "@" + HOST;
        peerJid = other + "@" + HOST;
        peer = newUser(other, "secret1");
        // The collector is created before the app logs in, so nothing the app sends to the peer is
        // missed.
        fromApp = peer.createPacketCollector(new PacketTypeFilter(Message.class));
        XMPPConnection mine = newUser(me, "secret1");
        if (peerInRoster) {
            // The roster entry is made through the user's own connection, which is closed before
            // the app logs in with the same account.
            mine.getRoster().createEntry(peerJid, other, null);
        }
        mine.disconnect();
        main = login(me);
        chats = (ListView) main.findViewById(R.id.users_chats);
    }

    /**
     * Unlike start, this step does not create the account. It waits specifically for MainActivity
     * rather than for any started activity.
     */
    static MainActivity login(String name) throws Exception {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.account_jid)).setText(name);
        ((EditText) login.findViewById(R.id.account_password)).setText("secret1");
        login.findViewById(R.id.account_ok).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
            }
        });
        return follow(MainActivity.class);
    }

    /** The peer sends a chat message asking for a delivery receipt. */
    void say(String id, String body) {
        Message m = new Message(myJid, Message.Type.chat);
        m.setPacketID(id);
        m.setBody(body);
        // Asks for a receipt, so the app answers with a "received" element that nextWith can wait
        // for.
        m.addExtension(new ReceiptExtension("request", null));
        peer.sendPacket(m);
    }

    void waitForRows(final ListView list, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for exactly this count; more rows than expected also keeps it waiting
                // until the 20 s limit.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
    }

    /** Taps a row of the chats tab, as the user opens a chat. */
    ActivityChatDetails openFromChats(int position) {
        // Builds the row's view from the adapter to pass as the clicked view, and uses the
        // position as the id.
        chats.performItemClick(chats.getAdapter().getView(position, null, chats), position, position);
        return follow(ActivityChatDetails.class);
    }

    static ListView rows(Activity chat) {
        return (ListView) chat.findViewById(R.id.listview);
    }

    static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageInput)).setText(text);
        chat.findViewById(R.id.SendButton).performClick();
    }

    static String input(Activity chat) {
        return ((EditText) chat.findViewById(R.id.messageInput)).getText().toString();
    }

    static TextView text(ListView list, int i) {
        // Builds a fresh view for row i, not the one on screen, and reads its text_content child.
        return (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_content);
    }

    static int status(ListView list, int i) {
        ImageView v = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.image_status);
        // Returns the resource id the status drawable was created from, so tests can compare it
        // with R.drawable ids.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** The row as shown on screen, so that popups can anchor to it. */
    static View shown(ListView list, int i) {
        list.setSelection(i);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Makes row i the first visible one, lays the list out, and returns the on-screen child's
        // lyt_parent.
        return list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.lyt_parent);
    }

    static void menu(Activity chat, int id) {
        Menu menu = shadowOf(chat).getOptionsMenu();
        // Selects the item as if tapped, then runs the looper for any work the handler posted.
        chat.onOptionsItemSelected(menu.findItem(id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The next message the app sends that carries the given extension element. */
    Message nextWith(String element) {
        while (true) {
            // Each wait lasts up to 20 s; a null result means the time ran out, which fails the
            // assertion. Messages without the element are skipped and consumed.
            Message m = (Message) fromApp.nextResult(20000);
            assertNotNull("no " + element + " from the app", m);
            for (PacketExtension e : m.getExtensions()) {
                if (element.equals(e.getElementName())) {
                    return m;
                }
            }
        }
    }

    static File exportFile(String name) {
        // The path is HISTORY_PATSH, then a "dd_MM/" folder for today's date in the default
        // locale, then the name and ".txt".
        return new File(BuildConfig.HISTORY_PATSH + new SimpleDateFormat("dd_MM/").format(new Date()) + name + ".txt");
    }

    /** Waits until the exported file's text matches. */
    static String waitForExport(final File file, final String regex) throws Exception {
        final String[] text = {""};
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A missing file counts as empty text, so the regex is matched against "" until
                // the export appears.
                text[0] = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
                return text[0].matches(regex);
            }
        });
        return text[0];
    }

    /**
     * Depth-first search that returns the first AdapterView found, which may be v itself, or null
     * when there is none.
     */
    static AdapterView<?> findList(View v) {
        if (v instanceof AdapterView) {
            return (AdapterView<?>) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

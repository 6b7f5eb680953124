/*
 * Base for tests that start from the launcher and sign in through the login form against the chat
 * server. Before and after each test both preference stores are cleared, so every test starts as a
 * new install; afterwards all peer connections and the service connection are dropped. login()
 * creates the account first, and signIn() fills the form and builds MainActivity from the intent
 * the login screen starts. The static helpers find list rows and TextViews by visible text, wait
 * for them to appear, and create friends and rooms from the server side.
 */
package com.eldezo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.room.Rooms;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.xmpp.Form;
import other.melody.xmpp.muc.MultiUserChat;

/** The main screen reached from the launcher; peers. */
public abstract class MainScreen extends AppTest {
    protected static final String ROOMS = "@conference.chat.example";
    /**
     * Connections made by peer(), disconnected in logOut.
     */
    protected final List<XMPPConnection> peers = new ArrayList<>();
    /**
     * Bare address of the signed-in user, set by signIn.
     */
    protected String me;
    protected ActivityController<MainActivity> screen;

    // a new device (the service singleton keeps earlier tests' settings)
    @Before
    public void freshInstall() {
        // The service's context and the application each hold their own default preferences, so
        // both are cleared.
        PreferenceManager.getDefaultSharedPreferences(MelodyService.getInstance()).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @After
    public void logOut() {
        peers.forEach(XMPPConnection::disconnect);
        // Peers go first, then the app's own connection, then preferences are wiped.
        MelodyService.getInstance().disconnect();
        freshInstall();
    }

    protected MainActivity login(String name) throws Exception {
        // Creates the account over its own connection and drops it, so only the app is signed in
        // as this user.
        newUser(name, "secret1").disconnect();
        return signIn(name);
    }

    protected MainActivity signIn(String name) throws Exception {
        Rooms.mAdapter = null; // as in a new process
        me = name + "@" + HOST;
        // launch() is inherited; the screen it returns is expected to hold the login form.
        Activity login = launch();
        ((EditText) login.findViewById(R.id.account_jid)).setText(name);
        ((EditText) login.findViewById(R.id.account_password)).setText("secret1");
        login.findViewById(R.id.account_ok).performClick();
        // Waits for the login to start MainActivity, takes that intent off the queue and builds
        // the activity from it through setup.
        screen = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        return screen.get();
    }

    protected XMPPConnection peer(String prefix) throws Exception {
        XMPPConnection peer = newUser(uniqueName(prefix), "secret1");
        peers.add(peer);
        return peer;
    }

    protected static void befriend(String name, XMPPConnection... friends) throws Exception {
        XMPPConnection mine = newUser(name, "secret1");
        for (XMPPConnection f : friends) {
            // Each side adds the other to its roster; the friends' connections stay open and only
            // the new user's is closed.
            mine.getRoster().createEntry(bare(f), null, null);
            f.getRoster().createEntry(name + "@" + HOST, null, null);
        }
        mine.disconnect();
    }

    protected static String bare(XMPPConnection c) {
        // Drops the resource, e.g. "pal@host/phone" gives "pal@host".
        return c.getUser().split("/")[0];
    }

    protected static MultiUserChat room(XMPPConnection peer, String name, String nick) throws Exception {
        MultiUserChat muc = new MultiUserChat(peer, name + ROOMS);
        muc.create(nick);
        // Submitting an empty form accepts the default settings, the usual way to make a new
        // multi-user room usable at once.
        muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        return muc;
    }

    protected static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only current children are searched, so a list row that is not laid out is not found.
            if (text(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    protected static int position(String room) {
        for (int i = 0; i < Rooms.mAdapter.getCount(); i++) {
            if (Rooms.mAdapter.getItem(i).room.equals(room)) return i;
        }
        // -1 when no room in the shared adapter matches.
        return -1;
    }

    protected static View rowOf(ViewGroup list, String text) throws Exception {
        waitUntil(() -> row(list, text) != null);
        // Searches again after the wait and returns that row.
        return row(list, text);
    }

    protected static TextView text(View root, String text) {
        // Depth first; a match needs a shown TextView whose text contains the given string, not
        // one equal to it.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected static void shows(View root, String text) throws Exception {
        waitUntil(() -> text(root, text) != null);
    }

    protected static Intent started(Class<? extends Activity> type) throws Exception {
        waitUntil(() -> {
            // Peeks without removing, so the wait ends only once the next started activity is of
            // the wanted type.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(type.getName());
        });
        // Takes the matching intent off the queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

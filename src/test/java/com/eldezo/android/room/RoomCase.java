/*
 * Shared setup for room tests. ownRoom registers a new account over a direct XMPP connection, logs
 * in through the launcher's form, and creates a room from the main menu's add dialog; this leaves
 * owner, room and main set for subclasses. occupant joins a second user to that room and keeps its
 * connection in guestConnection, so it works only after ownRoom. waitFor, navItem and idle let
 * tests step the UI and the main looper in order.
 */
package com.eldezo.android.room;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.widget.EditText;

import com.appeaser.sublimenavigationviewlibrary.SublimeNavigationView;
import com.eldezo.R;
import com.eldezo.android.AppTest;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.nawrs.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import other.melody.ejabberd.AccountManager;
import other.melody.ejabberd.XMPPConnection;
import other.melody.xmpp.muc.MultiUserChat;

/** A user who logs in from the launcher and opens a new room from the main screen's menu, and occupants beside it. */
public abstract class RoomCase extends AppTest {
    /**
     * Added to a unique name to form the room's full JID; ownRoom cuts it off again at '@' before
     * typing the name into the dialog.
     */
    protected static final String SERVICE = "@conference.chat.example";
    protected String owner;
    protected String room;
    protected MainActivity main;
    protected XMPPConnection guestConnection;

    protected ActivityChatDetails ownRoom() throws Exception {
        owner = uniqueName("own");
        room = uniqueName("room") + SERVICE;
        // registered without logging in: Smack 3.2.1's disconnect of a logged-in connection can hang (lost wake-up in PacketWriter)
        XMPPConnection c = new XMPPConnection(HOST);
        c.connect();
        new AccountManager(c).createAccount(owner, "secret1");
        // The registration connection is closed before the app logs in as the same user.
        c.disconnect();
        Activity login = launch();
        ((EditText) login.findViewById(R.id.account_jid)).setText(owner);
        ((EditText) login.findViewById(R.id.account_password)).setText("secret1");
        login.findViewById(R.id.account_ok).performClick();
        // waitFor only sees that MainActivity was started; follow then supplies the activity that
        // the later steps use.
        waitFor(MainActivity.class);
        main = follow(MainActivity.class);
        // Fires the menu item as if tapped, so the dialog it opens is the latest AlertDialog.
        shadowOf(main).clickMenuItem(R.id.add_rooms);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.room_name)).setText(room.substring(0, room.indexOf('@')));
        add.findViewById(R.id.positive_button).performClick();
        waitFor(ActivityChatDetails.class);
        return follow(ActivityChatDetails.class);
    }

    /**
     * peekNextStartedActivity leaves the intent in the queue, so follow can still take it after
     * this returns.
     */
    protected static void waitFor(final Class<? extends Activity> type) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(type.getName());
            }
        });
    }

    /**
     * Reads the room field, so ownRoom must have run first. Each call replaces guestConnection, so
     * only the last occupant's connection is kept. The name doubles as the nickname.
     */
    protected MultiUserChat occupant(String name) throws Exception {
        guestConnection = newUser(name, "secret2");
        MultiUserChat muc = new MultiUserChat(guestConnection, room);
        muc.join(name);
        return muc;
    }

    /** Opens the room's navigation drawer and picks an item, as the user does. */
    protected static void navItem(ActivityChatDetails chat, int id) {
        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        SublimeNavigationView nav = (SublimeNavigationView) chat.findViewById(R.id.nav_viewz);
        // The Sublime view's first child is taken as the design NavigationView that holds the
        // menu. The assertion fails the test when the item is hidden for this user.
        Menu menu = ((NavigationView) nav.getChildAt(0)).getMenu();
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
    }

    protected static void idle() {
        // Runs every task already posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

/*
 * Tests the main toolbar menu on an account that has just logged in. mainScreen creates a server
 * account, signs in through the launcher and builds MainActivity from the intent the login
 * started, keeping the full address in jid. Items run through the toolbar menu's
 * performIdentifierAction, the same path a tap takes. Log out must clear the enabled accounts,
 * drop authentication and open rxsem. Exit must stop MelodyService and call System.exit(0), which
 * assertExits turns into an exception. The status item switches between online and offline along
 * with its icon. The support dialog must refuse an empty message and then send the text to the
 * server's address.
 */
package com.eldezo.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.AppTest;
import com.eldezo.android.dbsqlitfor.MelodyProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import other.melody.ejabberd.PacketListener;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;

/** The main screen's menu: log out, exit, offline and online, support message. */
public class MainMenuTest extends AppTest {
    /**
     * Set by mainScreen; the support test uses it to find the user's connection.
     */
    private String jid;

    /** Logs a new user in from the launcher and returns the main screen's controller. */
    private ActivityController<MainActivity> mainScreen() throws Exception {
        String name = uniqueName("menu");
        jid = name + "@" + HOST;
        newUser(name, "secret1").disconnect();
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
        // getNextStartedActivity consumes the intent that the wait above only peeked at; building
        // the activity here keeps its controller, so a test can pause and resume it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /**
     * Runs the item's action directly, with flags 0, without opening the overflow menu.
     */
    private static void menu(Activity main, int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Identifies the status icon by the drawable resource it was created from, e.g.
     * R.drawable.status_online.
     */
    private static int statusIcon(Activity main) {
        return shadowOf(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.statuszx).getIcon()).getCreatedFromResId();
    }

    /** Runs the step with System.exit turned into an exception, and checks that it exits with 0. */
    private static void assertExits(Runnable step) {
        // The manager allows every permission check, so only exit is blocked, by an exception that
        // carries the status.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            step.run();
            // fail throws AssertionError, which is not a SecurityException, so the catch below
            // does not swallow it.
            fail("no exit");
        } catch (SecurityException e) {
            // Any other status fails here, e.g. "exit 1".
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so that later code runs without the exit block, whether or not
            // the step exited.
            System.setSecurityManager(null);
        }
    }

    private static int enabledAccounts() {
        // Counts the account rows still marked enabled = '1'; log out must leave none.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void logOutReturnsToLoginAndMainScreenThenExits() throws Exception {
        final ActivityController<MainActivity> main = mainScreen();
        menu(main.get(), R.id.accounts);

        // The screen that log out opens; getNextStartedActivity also takes it off the queue.
        assertEquals(rxsem.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, enabledAccounts());
        assertFalse(MelodyService.getInstance().isAuthenticated());
        // back on the main screen with no enabled account, the app exits
        assertExits(new Runnable() {
            public void run() {
                // Pause then resume runs onResume again, this time with no enabled account left.
                main.pause().resume();
            }
        });
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void exitStopsTheServiceAndExits() throws Exception {
        final MainActivity main = mainScreen().get();
        assertExits(new Runnable() {
            public void run() {
                menu(main, R.id.exit);
            }
        });
        assertTrue(main.isFinishing());
        // Exit must also have asked to stop MelodyService.
        assertEquals(MelodyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void statusItemGoesOfflineAndBackOnline() throws Exception {
        final MainActivity main = mainScreen().get();
        assertEquals(R.drawable.status_online, statusIcon(main));

        menu(main, R.id.statuszx);
        // Confirms the dialog; going offline is checked at once with no wait.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertFalse(MelodyService.getInstance().isAuthenticated());
        assertEquals(R.drawable.status_ofline, statusIcon(main));

        menu(main, R.id.statuszx);
        // Going online needs the server again, so authentication and the icon are polled together.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MelodyService.getInstance().isAuthenticated() && statusIcon(main) == R.drawable.status_online;
            }
        });
    }

    @Test
    public void supportMessageGoesToTheServerBot() throws Exception {
        MainActivity main = mainScreen().get();
        final List<Message> sent = new ArrayList<>();
        // This listener sees every Message the connection sends from here on.
        MelodyService.getInstance().getConnection(jid).addPacketSendingListener(new PacketListener() {
            public void processPacket(Packet packet) {
                sent.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));

        menu(main, R.id.support);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = (EditText) dialog.findViewById(R.id.help_description_tv);
        // Sending with the text empty must set an error on the field and keep the dialog open.
        dialog.findViewById(R.id.help_description_button).performClick();
        assertEquals(main.getString(R.string.Iforgottowritethemessage), String.valueOf(text.getError()));
        assertTrue(dialog.isShowing());

        text.setText("The rooms list is empty");
        dialog.findViewById(R.id.help_description_button).performClick();
        assertFalse(dialog.isShowing());
        // The toast is checked at once, while the packet itself is polled for below.
        assertEquals(main.getString(R.string.Messagesentsuccessfully), ShadowToast.getTextOfLatestToast());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !sent.isEmpty();
            }
        });
        assertEquals("server.example", sent.get(0).getTo());
        assertEquals("The rooms list is empty", sent.get(0).getBody());
    }
}

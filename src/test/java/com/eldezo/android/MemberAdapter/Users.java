/*
 * Shared base for the profile, search and discovery tests, built on AppTest. It creates server
 * accounts, makes two accounts mutual friends, sends presence marked with this app's caps node,
 * logs a user in through the launcher screen, and finds views by their text. Peer connections made
 * with peer are kept in a list and closed after each test together with the app's own service
 * connection. Tests usually create a user, disconnect it, and then log the same name in through
 * the app with login.
 */
package com.eldezo.android.MemberAdapter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.AppTest;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.nawrs.MelodyService;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import other.melody.ejabberd.SmackRosterEntry;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.packet.RosterPacket;

/** What the profile, search and discovery tests share: users on the server, a login from the launcher, lookups. */
public abstract class Users extends AppTest {
    /**
     * Connections opened by peer; logOut closes each one after every test.
     */
    protected final List<XMPPConnection> peers = new ArrayList<>();

    @After
    public void logOut() {
        for (XMPPConnection peer : peers) peer.disconnect();
        MelodyService.getInstance().disconnect();
    }

    /**
     * Creates a fresh account with a unique name and password secret1, logs it in, and registers
     * it for cleanup.
     */
    protected XMPPConnection peer(String prefix) throws Exception {
        XMPPConnection peer = newUser(uniqueName(prefix), "secret1");
        peers.add(peer);
        return peer;
    }

    /** Both see each other's presence (Smack accepts subscriptions by default). */
    protected static void befriend(XMPPConnection a, XMPPConnection b) throws Exception {
        // Each side adds the other; mutual subscription is only reached once both requests are
        // accepted.
        a.getRoster().createEntry(bare(b), null, null);
        b.getRoster().createEntry(bare(a), null, null);
        // Both roster entries must reach subscription type both before the friendship counts as
        // complete.
        waitUntil(() -> sees(a, b) && sees(b, a));
    }

    /**
     * True only when a's roster holds b with subscription type both; a missing entry or a one-way
     * subscription gives false.
     */
    private static boolean sees(XMPPConnection a, XMPPConnection b) {
        SmackRosterEntry e = a.getRoster().getEntry(bare(b));
        return e != null && e.getType() == RosterPacket.ItemType.both;
    }

    /**
     * Removes everything from the first slash on, so "ann@host/test" becomes "ann@host"; a JID
     * without a resource comes back unchanged.
     */
    protected static String bare(XMPPConnection c) {
        return c.getUser().replaceAll("/.*", "");
    }

    /** The presence a copy of this app sends (to a room, or to all when to is null), with its caps node. */
    protected static void appPresence(XMPPConnection c, String to, String status, Presence.Mode mode) {
        // Priority 0, with the given status text and mode.
        Presence p = new Presence(Presence.Type.available, status, 0, mode);
        p.setTo(to);
        // The caps element uses this app's node name and version, which is how the app tells
        // another copy of itself apart from other clients.
        p.addExtension(new PacketExtension() {
            public String getElementName() {
                return "c";
            }

            public String getNamespace() {
                return "http://jabber.org/protocol/caps";
            }

            public String toXML() {
                return "<c xmlns='http://jabber.org/protocol/caps' node='http://eldezo.com/caps' ver='3.3.1'/>";
            }
        });
        c.sendPacket(p);
    }

    /** Logs an existing user (password secret1) in from the launcher; returns the main screen. */
    protected static MainActivity login(String name) throws Exception {
        // Starts the launcher activity, which here is the login form.
        Activity login = launch();
        ((EditText) login.findViewById(R.id.account_jid)).setText(name);
        ((EditText) login.findViewById(R.id.account_password)).setText("secret1");
        login.findViewById(R.id.account_ok).performClick();
        // Waits for the start of MainActivity first, because follow takes the started activity and
        // it must exist by then.
        waitForStart(MainActivity.class);
        return follow(MainActivity.class);
    }

    /**
     * Peeks rather than pops the next started intent, so a later follow can still take that same
     * intent.
     */
    protected static void waitForStart(Class<?> type) throws Exception {
        waitUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(type.getName());
        });
    }

    /** A friend's row in the friends tab. */
    protected static View friendRow(MainActivity main, String jid) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpagerx);
        // Tab 0 of the pager holds the friends list.
        pager.setCurrentItem(0);
        // Rows show the JID's local part, so the search uses "ann" for "ann@host".
        String name = jid.split("@")[0];
        waitUntil(() -> text(pager, name) != null);
        View row = text(pager, name);
        while (row.getId() != R.id.lyt_parent) row = (View) row.getParent();
        return row;
    }

    /** The shown text view whose text contains the given text, or null. */
    protected static TextView text(View root, String text) {
        // Only shown views count, and matching is by substring, so "Oman" also matches a view that
        // reads "Oman, Muscat".
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        // Depth-first and in child order; the first match found wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Reads the text of the view with that id; the view must be a TextView.
     */
    protected static String textOf(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

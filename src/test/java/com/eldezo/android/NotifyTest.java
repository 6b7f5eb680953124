/*
 * Checks that an incoming chat message raises a notification and a launcher badge count, and that
 * opening its chat clears both. A fake launcher receiver is registered for the badge broadcast so
 * that the app's broadcasts are recorded, and badge reads the count from the last such broadcast.
 * A signed-in user gets one message from a new peer; the test then fires the notification's
 * content intent and expects the chat to open, the badge to drop to zero and the notification to
 * be removed.
 */
package com.eldezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.eldezo.android.Chats.ActivityChatDetails;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.util.StringUtils;

public class NotifyTest extends SignedInTest {
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    /** The count in the launcher's last badge broadcast, or -1. */
    private static int badge() {
        // Stays at -1 when no badge broadcast has been sent.
        int count = -1;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Scans all broadcasts so that the last one sets the count; for example, badges of 1
            // and then 0 give 0.
            if (BADGE.equals(i.getAction())) {
                count = i.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    @Test
    public void newMessageIsNotifiedAndBadgedUntilItsChatOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a launcher that takes the common badge broadcast
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher.example";
        launcher.activityInfo.name = "launcher.example.BadgeReceiver";
        // With a receiver resolved for the badge action, broadcasts sent for it are recorded and
        // can be read back.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);
        String name = uniqueName("note");
        signIn(name);
        // This peer is not in a cleanup list, so the test disconnects it at the end.
        XMPPConnection peer = newUser(uniqueName("peer"), PASSWORD);
        // Notifications are keyed by the hash of the sender's bare JID.
        String from = StringUtils.parseBareAddress(peer.getUser());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Message hello = new Message(name + "@" + HOST, Message.Type.chat);
        hello.setBody("hello there");
        peer.sendPacket(hello);
        // Waits for both the notification and a badge of 1, because they come from separate steps.
        waitUntil(() -> shadowOf(nm).getNotification(from.hashCode()) != null && badge() == 1);
        Notification n = shadowOf(nm).getNotification(from.hashCode());
        assertEquals(from, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello there", n.extras.getString(Notification.EXTRA_TEXT));

        // Firing the content intent must open the chat with that sender.
        n.contentIntent.send();
        follow(ActivityChatDetails.class);
        waitUntil(() -> badge() == 0);
        // Opening the chat also removes the notification, not just the badge.
        assertNull(shadowOf(nm).getNotification(from.hashCode()));
        peer.disconnect();
    }
}

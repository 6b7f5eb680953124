/*
 * Checks that the connectivity receiver reports a lost network and reconnects when it returns, two
 * rounds in a row. network fakes the active network as up or down and sends the connectivity
 * broadcast. broadcast finds a recorded intent by its action. endReconnectLoops stops the
 * receiver's reconnect threads so each round ends with none still running. Each round registers a
 * connection listener, cuts the network, checks the close broadcast, notification and snackbar,
 * then restores the network and waits for re-authentication and the UPDATE broadcast.
 */
package com.eldezo.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.SignedInTest;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.nawrs.MelodyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import other.melody.ejabberd.AbstractConnectionListener;

public class ChangeConnectionReceiverTest extends SignedInTest {

    /**
     * Sets the active network state first and then broadcasts, so a receiver that queries the
     * active network while handling the broadcast sees the new state.
     */
    private static void network(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Returns the first recorded broadcast with this action; the record is cleared before each
     * reconnect so an earlier match cannot be reused.
     */
    private static Intent broadcast(String action) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("no " + action + " broadcast");
    }

    // Once logged in, the reconnect loop ends at its next check: cut its sleep short and wait for it.
    private static void endReconnectLoops() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(ChangeConnectionReceiver.class.getName())) {
                t.interrupt();
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
    }

    @Test
    public void everyLostNetworkIsReportedAndItsReturnReconnects() throws Exception {
        String name = uniqueName("net");
        MainActivity main = signIn(name);
        Application app = RuntimeEnvironment.getApplication();
        // the system keeps the last connectivity broadcast sticky and starts the service the app asked for
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MelodyService.class.getName(), start.getComponent().getClassName());
        // The shadow application only records the start request, so the service is built and
        // started by hand from the recorded intent.
        Robolectric.buildService(MelodyService.class, start).create().startCommand(0, 1);
        MelodyService service = MelodyService.getInstance();
        assertTrue(service.isAuthenticated());

        for (int outage = 1; outage <= 2; outage++) {
            CountDownLatch closedAfterListeners = new CountDownLatch(1);
            // A fresh latch and listener for each round; the latch opens once connectionClosed
            // reaches this listener.
            service.getConnection(name + "@" + HOST).addConnectionListener(new AbstractConnectionListener() {
                @Override
                public void connectionClosed() {
                    closedAfterListeners.countDown();
                }
            });
            network(false);
            waitUntil(() -> !service.isAuthenticated());
            Intent closed = broadcast("com.eldezo.android.CONNECTION_CLOSED");
            assertEquals("تم قطع الاتصال", closed.getStringExtra("msg"));
            // get(0) reads the first posted notification, which must carry the offline text.
            Notification offline = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
            assertEquals("انقطع الاتصال!", offline.extras.getString(Notification.EXTRA_TEXT));
            // the closed connection leaves the bar that says why
            assertTrue(closedAfterListeners.await(10, TimeUnit.SECONDS));
            // Advances the main looper by three seconds so delayed UI work, such as showing the
            // snackbar, runs before it is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals("انقطع الاتصال!", ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());

            // Cleared so the UPDATE lookup below can only match a broadcast sent after the network
            // comes back.
            shadowOf(app).clearBroadcastIntents();
            network(true);
            waitUntil(service::isAuthenticated);
            assertNotNull(broadcast("com.eldezo.android.UPDATE"));
            endReconnectLoops();
        }
    }
}

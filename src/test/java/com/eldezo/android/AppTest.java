package com.eldezo.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.eldezo.android.nawrs.MelodyService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import other.melody.ejabberd.AccountManager;
import other.melody.ejabberd.XMPPConnection;

/** What the tests share: the app started from its launcher, users on the local server, bounded waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String HOST = "service.example";

    @Before
    public void device() throws Exception {
        // a new process each test: the service singleton of an earlier test would still hold that test's application
        Field instance = MelodyService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // a device has an ANDROID_ID; Robolectric's settings start without one
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e1b2d4a67");
    }

    protected static String uniqueName(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    /** A second user on the local server, through the same XMPP library; returns its logged-in connection. */
    protected static XMPPConnection newUser(String name, String password) throws Exception {
        XMPPConnection connection = new XMPPConnection(HOST);
        connection.connect();
        new AccountManager(connection).createAccount(name, password);
        connection.login(name, password, "test");
        return connection;
    }

    protected static Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.eldezo");
        return Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    /** Starts the activity that the app last asked for, as the system would. */
    protected static <T extends Activity> T follow(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Runs the main looper (its clock moves 100 ms a turn) and waits (at most 20 s) until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(50);
        }
        fail("condition not met in time");
    }
}

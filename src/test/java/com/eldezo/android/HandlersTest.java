/*
 * Checks two app-wide behaviours set up by signing in. The default uncaught-exception handler is
 * replaced by MyExceptionHandler, which writes the error to crash.txt in the files directory and
 * hands it on to the handler it replaced. The service's auto-away timer also starts over whenever
 * a screen comes back.
 */
package com.eldezo.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.nawrs.MelodyService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

public class HandlersTest extends SignedInTest {

    @Test
    public void uncaughtExceptionIsLoggedThenPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> passed = new AtomicReference<>();
        // Installed before sign-in so MyExceptionHandler finds this one as the handler to pass
        // exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.set(e));
        try {
            signIn(uniqueName("crash"));
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyExceptionHandler);
            IllegalStateException boom = new IllegalStateException("boom in the background");
            Thread worker = new Thread(() -> {
                throw boom;
            });
            worker.start();
            worker.join();
            // The very same exception arrives, so it was passed on as is.
            assertSame(boom, passed.get());
            File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.txt");
            assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("boom in the background"));
        } finally {
            // Restores the earlier handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void anyScreenComingBackPutsOffAutoAway() throws Exception {
        MainActivity main = signIn(uniqueName("idle"));
        MelodyService service = MelodyService.getInstance();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        openStore(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        // 18 minutes since sign-in but only 9 since the store opened, so the count started over
        // there.
        assertFalse(service.autoStatus);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // 11 minutes after the store the flag is set, so the limit lies between 9 and 11 minutes.
        assertTrue(service.autoStatus);
    }
}

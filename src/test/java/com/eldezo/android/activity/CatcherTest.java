/*
 * Checks the daily alarms that the app schedules when it launches. Exactly two alarms must exist,
 * each aimed at Catcher and told apart by its intent's MIME type, one at 20:30 and one at 10:20
 * local time, each within the next day. Firing the 20:30 alarm must leave two alarms with that one
 * set again for 20:30, must produce at least one log line under the MobileAds tag, and must start
 * no activity.
 */
package com.eldezo.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.eldezo.android.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.List;

public class CatcherTest extends AppTest {

    /**
     * Finds the alarm by the type of the intent saved in its PendingIntent and asserts that the
     * intent targets Catcher; if no alarm has that type, it throws AssertionError.
     */
    private static ScheduledAlarm alarm(List<ScheduledAlarm> alarms, String type) {
        for (ScheduledAlarm a : alarms) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (type.equals(i.getType())) {
                assertEquals(Catcher.class.getName(), i.getComponent().getClassName());
                return a;
            }
        }
        throw new AssertionError("no alarm " + type);
    }

    /**
     * Hour and minute are compared as a single string, so a failure shows both, e.g. expected
     * 20:30 but got 20:31; the trigger must also fall in (now, now + 86,400,000 ms], so a time
     * already past today has to be set for tomorrow.
     */
    private static void assertAt(ScheduledAlarm a, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(a.triggerAtTime);
        assertEquals(hour + ":" + minute, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        long ahead = a.triggerAtTime - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 24 * 3600 * 1000L);
    }

    @Test
    public void dailyAlarmsReachCatcherWhoseAdNeverLoads() throws Exception {
        launch();
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertAt(alarm(alarms, "aasdlt34"), 20, 30);
        assertAt(alarm(alarms, "aasdlt45"), 10, 20);

        // Clearing the log first means the MobileAds check below sees only what firing the alarm
        // produced.
        ShadowLog.clear();
        shadowOf(am).fireAlarm(alarm(alarms, "aasdlt34"));
        // Runs what Catcher posted to the main looper before the alarms and logs are read again.
        shadowOf(Looper.getMainLooper()).idle();
        // Catcher set the alarm again and asked for the interstitial, which never loads
        alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertAt(alarm(alarms, "aasdlt34"), 20, 30);
        assertFalse(ShadowLog.getLogsForTag("MobileAds").isEmpty());
        // getNextStartedActivity consumes the queued intent; null means firing the alarm opened no
        // screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

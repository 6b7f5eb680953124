/*
 * Drives the settings screen through Robolectric and checks that its choices reach the screens
 * that read them. A signed-in user with one friend, who is offline, opens the preferences from the
 * main menu. The user picks a toolbar colour from a dialog and turns on hideOffline. The test then
 * checks that both values land in the default shared preferences and that the main screen applies
 * them after it resumes.
 */
package com.eldezo.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.eldezo.R;
import com.eldezo.android.MainScreen;
import com.eldezo.android.MemberAdapter.Member;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import other.melody.ejabberd.XMPPConnection;

public class PreferencesTest extends MainScreen {

    /**
     * Scans the root adapter's items in order for the preference with this key, simulates a click
     * on it and idles the main looper so the dialog or toggle takes effect before the caller's
     * next step. If no key matches it throws an AssertionError naming the key, so a renamed key
     * fails loudly.
     */
    private static void click(Preferences settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    @Test
    public void settingsAreSavedWhereTheScreensReadThem() throws Exception {
        String name = uniqueName("tidy");
        XMPPConnection away = peer("away");
        befriend(name, away);
        // Disconnecting the peer leaves exactly one offline contact, so hiding offline contacts
        // should later drop the list count from 1 to 0.
        away.disconnect();
        MainActivity main = signIn(name);
        waitUntil(() -> Member.mAdapter.getItemCount() == 1);

        shadowOf(main).clickMenuItem(R.id.prefs);
        // The main screen is paused before the settings open and resumed only after they finish,
        // and the toolbar and list checks run after that resume.
        screen.pause();
        Preferences settings = follow(Preferences.class);
        click(settings, "tollb_arcolorxcgg");
        // Picks index 2 of the colour dialog; the assertions below expect that choice to store
        // 0xFF3F51B5.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        click(settings, "hideOffline");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals(0xFF3F51B5, prefs.getInt("tollb_arcolorxcgg", 0));
        assertTrue(prefs.getBoolean("hideOffline", false));
        settings.finish();

        screen.resume();
        assertEquals(0xFF3F51B5, ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        // The count can reach zero only because the single friend is offline and hideOffline is
        // now true.
        waitUntil(() -> Member.mAdapter.getItemCount() == 0);
    }
}

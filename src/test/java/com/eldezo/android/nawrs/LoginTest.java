/*
 * Covers the launcher's login form. A new account signs in with a bare name and reaches
 * MainActivity's tab layout. A wrong password with a full address turns the OK button's text into
 * the incorrect-password message. An empty name, an empty password or a foreign domain is rejected
 * straight away. Reaching the main screen is detected by peeking at the next started activity,
 * which leaves that intent in the queue for follow to consume.
 */
package com.eldezo.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.eldezo.R;
import com.eldezo.android.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class LoginTest extends AppTest {
    @Test
    public void registeredUserReachesTheMainScreen() throws Exception {
        String name = uniqueName("login");
        // Creates the account on the server first; disconnecting leaves only the app's own session
        // for it.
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
        assertNotNull(follow(MainActivity.class).findViewById(R.id.tabsx));
    }

    @Test
    public void wrongPasswordShowsItsText() throws Exception {
        String name = uniqueName("wrongpw");
        newUser(name, "secret1").disconnect();

        Activity login = launch();
        ((EditText) login.findViewById(R.id.account_jid)).setText(name + "@" + HOST);
        ((EditText) login.findViewById(R.id.account_password)).setText("other");
        login.findViewById(R.id.account_ok).performClick();

        final Button ok = (Button) login.findViewById(R.id.account_ok);
        final String wrong = login.getString(R.string.Thepasswordisincorrect);
        // The server's answer arrives asynchronously, so the button text is polled until it shows
        // the message.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return wrong.equals(ok.getText().toString());
            }
        });
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void emptyNameOrPasswordOrOtherServerShowsItsError() throws Exception {
        Activity login = launch();
        EditText jid = (EditText) login.findViewById(R.id.account_jid);
        EditText password = (EditText) login.findViewById(R.id.account_password);

        // The checks run in the order name, password, server: each case fills in the earlier
        // fields, so only the next check can fire.
        password.setText("secret1");
        login.findViewById(R.id.account_ok).performClick();
        assertEquals(login.getString(R.string.Pleaseaddyouraccount), String.valueOf(jid.getError()));

        jid.setText("somebody");
        password.setText("");
        login.findViewById(R.id.account_ok).performClick();
        assertEquals(login.getString(R.string.Enterthepassword), String.valueOf(password.getError()));

        // A domain other than HOST is reported by a toast, not by a field error.
        jid.setText("somebody@elsewhere.example");
        password.setText("secret1");
        login.findViewById(R.id.account_ok).performClick();
        assertEquals(login.getString(R.string.Youenteredthewrongaccount), ShadowToast.getTextOfLatestToast());
        // None of the three attempts started another screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}

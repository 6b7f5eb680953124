package com.eldezo.android.nawrs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.eldezo.R;
import com.eldezo.android.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

public class LoginTest extends AppTest {
    @Test
    public void registeredUserReachesTheMainScreen() throws Exception {
        String name = uniqueName("login");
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
}

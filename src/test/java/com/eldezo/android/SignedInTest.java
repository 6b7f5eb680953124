package com.eldezo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.eldezo.R;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.nawrs.service;

import org.robolectric.RuntimeEnvironment;


/** Tests that start signed in: a new user logs in from the launcher and reaches the main screen. */
public abstract class SignedInTest extends AppTest {
    protected static final String PASSWORD = "secret1";

    protected static MainActivity signIn(String name) throws Exception {
        newUser(name, PASSWORD).disconnect();
        Activity login = launch();
        ((EditText) login.findViewById(R.id.account_jid)).setText(name);
        ((EditText) login.findViewById(R.id.account_password)).setText(PASSWORD);
        login.findViewById(R.id.account_ok).performClick();
        waitUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
        return follow(MainActivity.class);
    }

    /** Opens the points store from the main menu, on a device without Google Play's billing service. */
    protected static service openStore(MainActivity main) {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        shadowOf(main).clickMenuItem(R.id.mtgr);
        return follow(service.class);
    }
}

/*
 * Opens the password-reset screen from the launch screen and checks the toast it shows. Entering
 * an address gives a success message that echoes it, and an empty field gives "Error". The success
 * case polls for any toast before reading it, while the error case reads it right after the click.
 */
package com.eldezo.android.nawrs;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.eldezo.R;
import com.eldezo.android.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class RestPasswordTest extends AppTest {
    /**
     * Clicks the reset link on a freshly launched screen and follows the started activity to get
     * the restpas instance.
     */
    private static restpas resetScreen() throws Exception {
        launch().findViewById(R.id.restpass).performClick();
        return follow(restpas.class);
    }

    @Test
    public void addressIsPostedAndTheAnswerShown() throws Exception {
        restpas reset = resetScreen();
        ((EditText) reset.findViewById(R.id.pin_email_tv)).setText("bob@mail.example");
        reset.findViewById(R.id.send_pin_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > 0;
            }
        });
        // The expected text ends with the platform line separator, so this comparison depends on
        // the host's separator.
        assertEquals("A link to reset your password has been sent to bob@mail.example" + System.getProperty("line.separator"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyAddressShowsTheError() throws Exception {
        resetScreen().findViewById(R.id.send_pin_button).performClick();
        // Asserted straight after the click, so the error toast must appear without waiting on any
        // background work.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }
}

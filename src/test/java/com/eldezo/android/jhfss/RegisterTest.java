/*
 * Drives the sign-up form that the launcher's reg button opens. signUp fills in name, password and
 * repeat and presses the signup button; each test then checks a different outcome. A valid form
 * must create the account, store it as the enabled account row, authenticate a connection under
 * the full address and move on to MainActivity. A name already registered must turn the button's
 * text into the taken message and start no screen. Each bad field must show its own error string.
 * The first test also records which thread sends the Registration packet over the temporary
 * connection.
 */
package com.eldezo.android.jhfss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.eldezo.R;
import com.eldezo.android.AppTest;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.nawrs.MelodyService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.Registration;

public class RegisterTest extends AppTest {
    /**
     * Returns the form so callers can read its fields and button; any server work the click starts
     * is checked by the caller's own waits.
     */
    private static dsfdsf signUp(String name, String password, String repeat) throws Exception {
        launch().findViewById(R.id.reg).performClick();
        dsfdsf form = follow(dsfdsf.class);
        ((EditText) form.findViewById(R.id.input_name)).setText(name);
        ((EditText) form.findViewById(R.id.input_password)).setText(password);
        ((EditText) form.findViewById(R.id.input_repassword)).setText(repeat);
        form.findViewById(R.id.btn_signup).performClick();
        return form;
    }

    @Test
    public void newAccountIsCreatedSavedAndReachesTheMainScreen() throws Exception {
        String name = uniqueName("reg");
        signUp(name, "secret1", "secret1");
        // the registration request leaves from a thread of its own, not from the main thread
        List<Thread> senders = new CopyOnWriteArrayList<>();
        // Polls every 50 ms, for up to 10 s, until the form's temporary connection exists, because
        // the interceptor can only be added to it then; a timeout fails the assertion.
        for (long end = System.currentTimeMillis() + 10000; MelodyService.getInstance().getConnection("tmp") == null; Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // From this point on, records the thread of each Registration packet sent on the temporary
        // connection.
        MelodyService.getInstance().getConnection("tmp").addPacketInterceptor(p -> senders.add(Thread.currentThread()), new PacketTypeFilter(Registration.class));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
            }
        });
        String jid = name + "@" + HOST;
        // Reads only rows with enabled = '1'; the first of them must be the new account.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(jid, c.getString(c.getColumnIndex("jid")));
        c.close();
        assertTrue(MelodyService.getInstance().getConnection(jid).isAuthenticated());
        // Exactly one Registration packet was sent, and it did not come from the main looper's
        // thread.
        assertEquals(1, senders.size());
        assertNotSame(Looper.getMainLooper().getThread(), senders.get(0));
    }

    @Test
    public void takenNameShowsItsMessage() throws Exception {
        String name = uniqueName("taken");
        newUser(name, "secret1").disconnect();
        Activity form = signUp(name, "other1", "other1");
        final Button button = (Button) form.findViewById(R.id.btn_signup);
        // The server's refusal shows up as the button's own text, not as a field error.
        final String taken = form.getString(R.string.Thisnameisalreadyregistered);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return taken.equals(button.getText().toString());
            }
        });
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void formChecksShowTheirErrors() throws Exception {
        // Each row holds a name, a password, a repeat, the field that should carry the error, and
        // the R.string field name of the message.
        String[][] cases = {
                {"ab", "secret1", "secret1", "name", "Accountnameistooshortminimum"},
                {"ab$cd", "secret1", "secret1", "name", "Donotusestrangesymbols"},
                {"ab cd", "secret1", "secret1", "name", "Theaccountmustnotcontainanyspace"},
                {"abcd", "abc", "abc", "password", "Passwordcharacters"},
                {"abcd", "secret1", "secret2", "repeat", "Thetwopasswordsdonotmatch"},
        };
        for (String[] c : cases) {
            Activity form = signUp(c[0], c[1], c[2]);
            // Any value other than name or password maps to the repeat field.
            int field = c[3].equals("name") ? R.id.input_name : c[3].equals("password") ? R.id.input_password : R.id.input_repassword;
            // Looks the string id up by reflection from its field name, so an unknown name throws
            // NoSuchFieldException here.
            int text = R.string.class.getField(c[4]).getInt(null);
            // The resource name is the assertion message, so a failure shows which case broke;
            // String.valueOf turns a missing error into "null", which then fails the comparison.
            assertEquals(c[4], form.getString(text), String.valueOf(((EditText) form.findViewById(field)).getError()));
        }
        // None of the five attempts, each started from a fresh launch, may have opened another
        // screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}

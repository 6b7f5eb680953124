package com.eldezo.android.jhfss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;

import com.eldezo.R;
import com.eldezo.android.AppTest;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.nawrs.MelodyService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;

public class RegisterTest extends AppTest {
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
        dsfdsf form = signUp(name, "secret1", "secret1");
        Button button = (Button) form.findViewById(R.id.btn_signup);
        waitUntil(() -> form.getString(R.string.Accountisbeingcreated).equals(button.getText().toString()));
        // the request goes out and its answer comes back while the main thread does nothing
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(200)) {
            XMPPConnection check = new XMPPConnection(HOST);
            check.connect();
            try {
                check.login(name, "secret1", "check");
                check.disconnect();
                break;
            } catch (XMPPException e) {
                check.disconnect();
                assertTrue("account not created in time", System.currentTimeMillis() < end);
            }
        }
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
            }
        });
        String jid = name + "@" + HOST;
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(jid, c.getString(c.getColumnIndex("jid")));
        c.close();
        assertTrue(MelodyService.getInstance().getConnection(jid).isAuthenticated());
    }

    @Test
    public void takenNameShowsItsMessage() throws Exception {
        String name = uniqueName("taken");
        newUser(name, "secret1").disconnect();
        Activity form = signUp(name, "other1", "other1");
        final Button button = (Button) form.findViewById(R.id.btn_signup);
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
        String[][] cases = {
                {"ab", "secret1", "secret1", "name", "Accountnameistooshortminimum"},
                {"ab$cd", "secret1", "secret1", "name", "Donotusestrangesymbols"},
                {"ab cd", "secret1", "secret1", "name", "Theaccountmustnotcontainanyspace"},
                {"abcd", "abc", "abc", "password", "Passwordcharacters"},
                {"abcd", "secret1", "secret2", "repeat", "Thetwopasswordsdonotmatch"},
        };
        for (String[] c : cases) {
            Activity form = signUp(c[0], c[1], c[2]);
            int field = c[3].equals("name") ? R.id.input_name : c[3].equals("password") ? R.id.input_password : R.id.input_repassword;
            int text = R.string.class.getField(c[4]).getInt(null);
            assertEquals(c[4], form.getString(text), String.valueOf(((EditText) form.findViewById(field)).getError()));
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}

/*
 * Sends a SIP incoming-call intent to IncomingCallReceiver and checks what reaches MelodyService.
 * A call without an account extra must leave the service with no incoming call and send no
 * INCOMING_CALL broadcast. A call to the signed-in account must set the call, with the caller's
 * user name from the offer, and announce it once.
 */
package com.eldezo.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.sip.SipManager;
import android.os.Looper;

import com.eldezo.android.SignedInTest;
import com.eldezo.android.nawrs.MelodyService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class IncomingCallReceiverTest extends SignedInTest {

    /** The intent that the device's SIP stack sends to the app's receiver when somebody calls. */
    private static Intent incomingCall(String account) {
        // An explicit intent that names the receiver class, so sendBroadcast delivers it without
        // any action string.
        Intent call = new Intent(RuntimeEnvironment.getApplication(), IncomingCallReceiver.class);
        call.putExtra(SipManager.EXTRA_CALL_ID, "4f1c@127.0.0.1");
        call.putExtra(SipManager.EXTRA_OFFER_SD, "v=0\r\no=caller 2890844526 2890844526 IN IP4 127.0.0.1\r\ns=-\r\n"
                + "c=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 49170 RTP/AVP 0\r\n");
        // A null account leaves the extra out of the intent altogether.
        if (account != null) call.putExtra("account", account);
        return call;
    }

    /**
     * Counts recorded broadcasts with the INCOMING_CALL action; the record builds up across both
     * sends, so 1 after the second send also shows that the first sent none.
     */
    private static long announced() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.eldezo.android.INCOMING_CALL".equals(i.getAction())).count();
    }

    @Test
    public void aCallToTheAccountReachesTheServiceAndIsAnnounced() throws Exception {
        String name = uniqueName("callee");
        signIn(name);
        Application app = RuntimeEnvironment.getApplication();
        MelodyService service = MelodyService.getInstance();

        app.sendBroadcast(incomingCall(null));
        // Idling the main looper lets the receiver's main-thread work finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getIncomingCall());
        assertEquals(0, announced());

        app.sendBroadcast(incomingCall(name + "@" + HOST));
        shadowOf(Looper.getMainLooper()).idle();
        // "caller" is the user field of the offer's o= line, which the test expects to become the
        // peer profile's user name.
        assertEquals("caller", service.getIncomingCall().getPeerProfile().getUserName());
        assertEquals(1, announced());
    }
}

// Stand-in for the device's SIP stack (android.net.sip.SipManager; android-all 35 has none): every device has a
// manager, and it takes the call that the stack's incoming-call intent announces.
package android.net.sip;

import android.content.Context;
import android.content.Intent;

public class SipManager {
    // what the SIP stack puts in the intent of an incoming call: the call's id and the caller's session offer (SDP)
    public static final String EXTRA_CALL_ID = "android:sipCallID";
    public static final String EXTRA_OFFER_SD = "android:sipOfferSD";

    private SipManager() {
    }

    public static SipManager newInstance(Context context) {
        return new SipManager();
    }

    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        String offer = incomingCallIntent.getStringExtra(EXTRA_OFFER_SD);
        if (incomingCallIntent.getStringExtra(EXTRA_CALL_ID) == null || offer == null) {
            throw new SipException("Not an incoming call: " + incomingCallIntent);
        }
        // the offer's origin line, "o=<user> <session> <version> IN IP4 <address>", names who calls
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("o=")) {
                return new SipAudioCall(new SipProfile(line.substring(2).split(" ")[0]));
            }
        }
        throw new SipException("No caller in the offer of " + incomingCallIntent);
    }
}

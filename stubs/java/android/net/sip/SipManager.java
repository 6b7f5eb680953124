// Stand-in for android.net.sip.SipManager (android-all 35 has no SIP stack): SIP is never supported, so no call arrives.
package android.net.sip;

import android.content.Context;
import android.content.Intent;

public class SipManager {

    private SipManager() {
    }

    public static boolean isApiSupported(Context context) {
        return false;
    }

    public static SipManager newInstance(Context context) {
        return isApiSupported(context) ? new SipManager() : null;
    }

    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        throw new SipException("No SIP session for " + incomingCallIntent);
    }
}

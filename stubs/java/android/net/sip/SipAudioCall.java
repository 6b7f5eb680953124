// Stand-in for android.net.sip.SipAudioCall (android-all 35 has no SIP stack): no call is ever made or taken here.
package android.net.sip;

public class SipAudioCall {

    private SipAudioCall() {
    }

    public static class Listener {
    }
}

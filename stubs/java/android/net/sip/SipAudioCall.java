// Stand-in for android.net.sip.SipAudioCall (android-all 35 has no SIP stack): an incoming call and who makes it.
package android.net.sip;

public class SipAudioCall {
    private final SipProfile peer;

    SipAudioCall(SipProfile peer) {
        this.peer = peer;
    }

    public SipProfile getPeerProfile() {
        return peer;
    }

    public static class Listener {
    }
}

// Stand-in for android.net.sip.SipException (android-all 35 has no SIP stack).
package android.net.sip;

public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }
}

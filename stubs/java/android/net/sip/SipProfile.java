// Stand-in for android.net.sip.SipProfile (android-all 35 has no SIP stack): the user name of a call's other side.
package android.net.sip;

public class SipProfile {
    private final String userName;

    SipProfile(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}

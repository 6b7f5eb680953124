package other.melody.xmpp.packet;

public class VCard extends SmackVCard {

    public String getAddressHomex() {
        return getAddressFieldHome("CTRY");
    }
}

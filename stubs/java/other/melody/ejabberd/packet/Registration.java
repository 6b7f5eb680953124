package other.melody.ejabberd.packet;

public class Registration extends SmackRegistration {

    private final StringBuilder fields = new StringBuilder();

    public void addRequiredFieldu(String xml) {
        fields.append(xml);
    }

    @Override
    public String getChildElementXML() {
        String xml = super.getChildElementXML();
        // Added XML goes inside the query element.
        int end = xml.lastIndexOf("</query>");
        return xml.substring(0, end) + fields + xml.substring(end);
    }
}

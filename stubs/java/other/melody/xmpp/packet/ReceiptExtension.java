package other.melody.xmpp.packet;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.provider.PacketExtensionProvider;
import other.melody.ejabberd.util.StringUtils;

// XEP-0184 message receipts: <request/> or <received id="..."/>.
public class ReceiptExtension implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:receipts";

    private final String elementName;
    private final String id;

    public ReceiptExtension(String elementName, String id) {
        this.elementName = elementName;
        this.id = id;
    }

    public String getElementName() {
        return elementName;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String getId() {
        return id;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<").append(elementName).append(" xmlns=\"").append(NAMESPACE).append('"');
        if (id != null) {
            buf.append(" id=\"").append(StringUtils.escapeForXML(id)).append('"');
        }
        return buf.append("/>").toString();
    }

    public static class Provider implements PacketExtensionProvider {

        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            ReceiptExtension receipt = new ReceiptExtension(parser.getName(), parser.getAttributeValue("", "id"));
            int depth = parser.getDepth();
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
            }
            return receipt;
        }
    }
}

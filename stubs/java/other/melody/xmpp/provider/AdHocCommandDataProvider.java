// The fork's parser of ad-hoc command replies (XEP-0050), in place of Smack's: a note may leave out
// its type, which then is "info"; Smack's parser failed on such a note and dropped the connection.
package other.melody.xmpp.provider;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.provider.IQProvider;
import other.melody.xmpp.commands.AdHocCommand;
import other.melody.xmpp.commands.AdHocCommandNote;
import other.melody.xmpp.packet.AdHocCommandData;
import other.melody.xmpp.packet.DataForm;

public class AdHocCommandDataProvider implements IQProvider {

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        AdHocCommandData data = new AdHocCommandData();
        data.setSessionID(parser.getAttributeValue("", "sessionid"));
        data.setNode(parser.getAttributeValue("", "node"));
        String status = parser.getAttributeValue("", "status");
        if (status != null) data.setStatus(AdHocCommand.Status.valueOf(status));
        String action = parser.getAttributeValue("", "action");
        if (action != null) data.setAction(action(action));
        while (parser.next() != XmlPullParser.END_TAG || !"command".equals(parser.getName())) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if ("actions".equals(name)) {
                String execute = parser.getAttributeValue("", "execute");
                if (execute != null) data.setExecuteAction(action(execute));
            } else if ("prev".equals(name) || "next".equals(name) || "complete".equals(name)) {
                data.addAction(AdHocCommand.Action.valueOf(name));
            } else if ("x".equals(name) && "jabber:x:data".equals(parser.getNamespace())) {
                data.setForm((DataForm) new DataFormProvider().parseExtension(parser));
            } else if ("note".equals(name)) {
                String type = parser.getAttributeValue("", "type");
                data.addNote(new AdHocCommandNote(type == null ? AdHocCommandNote.Type.info
                        : AdHocCommandNote.Type.valueOf(type), parser.nextText()));
            }
        }
        return data;
    }

    private static AdHocCommand.Action action(String name) {
        try {
            return AdHocCommand.Action.valueOf(name);
        } catch (IllegalArgumentException e) {
            return AdHocCommand.Action.unknown;
        }
    }
}

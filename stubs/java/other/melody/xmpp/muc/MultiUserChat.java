package other.melody.xmpp.muc;

import android.content.SharedPreferences;

import com.eldezo.R;
import com.eldezo.android.Chats.ChatsDetails;
import com.eldezo.android.Chats.Tools;
import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.MessageLog;
import com.eldezo.android.talk.MeloDyTalkApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.Connection;
import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.PacketInterceptor;
import other.melody.ejabberd.SmackConfiguration;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.Form;
import other.melody.xmpp.FormField;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.packet.DiscoverInfo;
import other.melody.xmpp.packet.MUCAdmin;

// Smack's MultiUserChat with the app's sending and joining, mended for ejabberd.
public class MultiUserChat extends SmackMultiUserChat {

    private final Connection connection;

    public MultiUserChat(Connection connection, String room) {
        super(connection, room);
        this.connection = connection;
    }

    // Joins with the status and mode of the given presence.
    public void join(String nickname, String password, DiscussionHistory history, long timeout, final Presence presence) throws XMPPException {
        PacketInterceptor status = new PacketInterceptor() {
            public void interceptPacket(Packet packet) {
                Presence joining = (Presence) packet;
                joining.setStatus(presence.getStatus());
                joining.setMode(presence.getMode());
            }
        };
        addPresenceInterceptor(status);
        try {
            join(nickname, password, history, timeout);
        } finally {
            removePresenceInterceptor(status);
        }
    }

    // Logs the text as sent (the room's echo marks it delivered), then sends it with the
    // sender's colour in the thread.
    public void sendMessage(String text, SharedPreferences prefs, Contact friend, String nick) throws XMPPException {
        if (!connection.isConnected()) {
            throw new XMPPException("Not connected to server.");
        }
        String id = String.valueOf(System.currentTimeMillis());
        String color = prefs.getString("msgcolornew", "@");
        MessageLog.writeMessageNew(new ChatsDetails(id, Tools.GetTime(), friend, text, true, "msg", ChatsDetails.Reciv.send, false, true, color, nick, null, 0));
        sendMessage(roomMessage(text, color, id));
    }

    // Sends an uploaded file already logged under id; type is "img" or "audio".
    public void sendMessageFile(String link, SharedPreferences prefs, Contact friend, String id, String type) throws XMPPException {
        String label = MeloDyTalkApp.myGetString("audio".equals(type) ? R.string.Audiorecording : R.string.image);
        Message message = roomMessage(label, prefs.getString("msgcolornew", "@"), id);
        message.setFile(link);
        message.setFileType(type);
        sendMessage(message);
    }

    private Message roomMessage(String body, String color, String id) {
        Message message = createMessage();
        message.setBody(body);
        message.setPacketID(id);
        message.setThread(color);
        return message;
    }

    // Smack looks for status 201 but keeps only the last code, and ejabberd sends 110 after 201:
    // a room is new when disco#info does not find it.
    @Override
    public synchronized void create(String nickname) throws XMPPException {
        // Smack's create joins first and then looks for status 201 in the room's answer; this asks
        // disco#info before joining: a found room throws without joining, item-not-found leads to
        // a plain join, and any other error is rethrown.
        try {
            ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(getRoom());
        } catch (XMPPException e) {
            if (e.getXMPPError() == null || !"item-not-found".equals(e.getXMPPError().getCondition())) {
                throw e;
            }
            join(nickname);
            return;
        }
        throw new XMPPException("Creation failed - The room already exists.");
    }

    // ejabberd's muc#roominfo form may hold a description or subject field without a value.
    public static RoomInfo getRoomInfo(Connection connection, String room) throws XMPPException {
        DiscoverInfo info = ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(room);
        Form form = Form.getFormFrom(info);
        if (form != null) {
            for (String variable : new String[] {"muc#roominfo_description", "muc#roominfo_subject"}) {
                FormField field = form.getField(variable);
                if (field != null && !field.getValues().hasNext()) {
                    field.addValue("");
                }
            }
        }
        return new RoomInfo(info);
    }

    // The room's own presence (its bare JID) is not an occupant.
    @Override
    public Iterator<String> getOccupants() {
        List<String> occupants = new ArrayList<String>();
        for (Iterator<String> it = super.getOccupants(); it.hasNext(); ) {
            String occupant = it.next();
            if (StringUtils.parseResource(occupant).length() > 0) {
                occupants.add(occupant);
            }
        }
        return occupants.iterator();
    }

    @Override
    public int getOccupantsCount() {
        // This counts the filtered occupants, so the room's own presence is left out, where Smack
        // gives the size of its whole occupant map.
        int count = 0;
        for (Iterator<String> it = getOccupants(); it.hasNext(); it.next()) {
            count++;
        }
        return count;
    }

    // ejabberd answers owner and admin lists asked through muc#admin (muc#owner breaks the room).
    @Override
    public Collection<Affiliate> getOwners() throws XMPPException {
        return affiliates("owner");
    }

    @Override
    public Collection<Affiliate> getAdmins() throws XMPPException {
        return affiliates("admin");
    }

    private Collection<Affiliate> affiliates(String affiliation) throws XMPPException {
        MUCAdmin query = new MUCAdmin();
        query.setTo(getRoom());
        query.setType(IQ.Type.GET);
        query.addItem(new MUCAdmin.Item(affiliation, null));
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(query.getPacketID()));
        connection.sendPacket(query);
        IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (answer == null) {
            throw new XMPPException("No response from server.");
        }
        if (answer.getError() != null) {
            throw new XMPPException(answer.getError());
        }
        List<Affiliate> affiliates = new ArrayList<Affiliate>();
        for (Iterator<?> it = ((MUCAdmin) answer).getItems(); it.hasNext(); ) {
            affiliates.add(new Affiliate((MUCAdmin.Item) it.next()));
        }
        return affiliates;
    }
}

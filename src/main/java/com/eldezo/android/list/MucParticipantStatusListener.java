/*
 * Logs each room occupant event as a status row in the room's chat history. Every callback passes
 * a fixed text and the occupant's room JID to log. Only joined and left check inRoom. inRoom reads
 * MelodyService's joined-rooms table, which is filled only after our own join returns. log finds
 * or creates the room's contact row and writes the row through MessageLog.
 */
package com.eldezo.android.list;

import com.eldezo.android.Chats.ChatsDetails;
import com.eldezo.android.Chats.Tools;
import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.MessageLog;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.talk.Global;

import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.ParticipantStatusListener;

/**
 * Writes a room's occupant events into the room chat as "status" rows (shown as text + " " + nick).
 * Joins and leaves are skipped until our own join has finished, so the occupants already in the
 * room when we enter are not listed one by one.
 */
public class MucParticipantStatusListener implements ParticipantStatusListener {
    /**
     * Account the room belongs to; used only to look up its joined rooms.
     */
    private final String account;
    private final String room;

    public MucParticipantStatusListener(String account, String room) {
        this.account = account;
        this.room = room;
    }

    public void joined(String participant) {
        if (inRoom()) log("دخل", participant);
    }

    public void left(String participant) {
        if (inRoom()) log("غادر", participant);
    }

    public void kicked(String participant, String actor, String reason) {
        // Kicks, bans and role or affiliation changes are logged even before our own join has
        // completed.
        log("طُرد", participant);
    }

    public void banned(String participant, String actor, String reason) {
        log("حُظر", participant);
    }

    public void voiceGranted(String participant) {
        log("مُنح صلاحية الكلام", participant);
    }

    public void voiceRevoked(String participant) {
        log("سُحبت صلاحية الكلام من", participant);
    }

    public void membershipGranted(String participant) {
        log("أصبح عضواً", participant);
    }

    public void membershipRevoked(String participant) {
        log("أُلغيت عضوية", participant);
    }

    public void moderatorGranted(String participant) {
        log("أصبح مشرفاً", participant);
    }

    public void moderatorRevoked(String participant) {
        log("أُلغي إشراف", participant);
    }

    public void ownershipGranted(String participant) {
        log("أصبح مالكاً", participant);
    }

    public void ownershipRevoked(String participant) {
        log("أُلغيت ملكية", participant);
    }

    public void adminGranted(String participant) {
        log("أصبح مديراً", participant);
    }

    public void adminRevoked(String participant) {
        log("أُلغيت إدارة", participant);
    }

    public void nicknameChanged(String participant, String newNickname) {
        // The old nick goes into the text, and the participant is rebuilt with the new nick, so
        // log's parseResource yields the new one. For example, "room@conf/ann" renamed to "bo"
        // writes the text with "ann" and the nick "bo".
        log("غيّر اسمه " + StringUtils.parseResource(participant) + " إلى", room + "/" + newNickname);
    }

    private boolean inRoom() {
        // getJoinedConferences creates an empty table for an unknown account, so this is false
        // rather than failing.
        return MelodyService.getInstance().getJoinedConferences(account).containsKey(room);
    }

    private void log(String text, String participant) {
        Contact contact = Global.contactListener.getContact(room);
        if (contact == null) {
            contact = new Contact();
            contact.jid = room;
            contact.name = StringUtils.parseName(room);
            contact.type = Contact.Type.room;
            Global.contactListener.addContact(contact);
        }
        // The row id is the current time in milliseconds as text. The kind is "status", and the
        // nick is the resource of the occupant JID.
        MessageLog.writeMessageNew(new ChatsDetails(String.valueOf(System.currentTimeMillis()), Tools.GetTime(),
                contact, text, false, "status", ChatsDetails.Reciv.none, false, true, null,
                StringUtils.parseResource(participant), null, 0));
    }
}

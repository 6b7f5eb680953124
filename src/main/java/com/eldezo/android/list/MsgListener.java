/*
 * Handles incoming XMPP packets for one account, treating each one as a Message. processPacket
 * reads the sender, type and extensions, then routes the packet to an error event, a chat-state
 * event, delivery receipts, read notices, a contact-count query or its answer, or to
 * processGroupchatMessage and processChatMessage. Those two store the message through MessageLog,
 * create a Contact on first sight of a sender and raise notifications. Events go out through
 * Global.eventListener as a numeric code, a name and a Bundle, and playOutChatSound keeps its
 * SoundPool and timing state in fields shared across calls.
 */
package com.eldezo.android.list;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.Chats.ChatsDetails;
import com.eldezo.android.Chats.Tools;
import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.MemberAdapter.profail.PageProfailShow;
import com.eldezo.android.MessageLog;
import com.eldezo.android.Notify;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.nawrs.service;
import com.eldezo.android.talk.DispatchQueue;
import com.eldezo.android.talk.Global;

import java.util.ArrayList;
import java.util.List;

import other.melody.ejabberd.PacketListener;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.packet.ReceiptExtension;

/**
 * One instance serves one account and connection, both fixed by the constructor, so conference
 * lookups and replies always use that account.
 */
public class MsgListener
        implements PacketListener {
    /**
     * Sound loading and playback are posted here, so they run off the thread that delivers
     * packets.
     */
    private DispatchQueue notificationsQueue = new DispatchQueue("notificationsQueue");
    private Context context;
    private MelodyService melodyService;
    private XMPPConnection connection;
    private String account;
    List<ChatsDetails> list = new ArrayList<>();
    private AlarmManager alarmManager;
    private SharedPreferences prefs;
    /**
     * Last funds figure sent by the server account, stored with the marker phrase removed and read
     * through this static field.
     */
    public static String Nkat = "0";
    /**
     * Last value sent by the server account with the "tmez" marker removed; event 77 tells
     * listeners that it changed.
     */
    public static String Tmez = "";
    protected AudioManager audioManager;
    private SoundPool soundPool;
    private boolean soundInLoaded;
    private boolean soundRecordLoaded;
    private boolean soundOutLoaded;
    private int soundIn;
    private int soundOut;
    private int soundRecord;
    private long lastSoundPlay;
    /**
     * Time of the last out-sound, used to drop a second play that comes within 100 ms.
     */
    private long lastSoundOutPlay;

    /**
     * Reads the default shared preferences and the MelodyService singleton once;
     * processChatMessage later reads the "zngarmsg" and "nutmsgz" flags from these preferences.
     */
    public MsgListener(Context context, XMPPConnection connection, String account) {
        this.context = context;
        this.connection = connection;
        this.account = account;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        melodyService = MelodyService.getInstance();
    }

    /**
     * Steps run in a fixed order: the error event and chat-state event never stop processing, but
     * a "received" receipt, a read notice and both property-name branches each return before the
     * body is handled.
     */
    public void processPacket(Packet packet) {
        final Message msg = (Message) packet;
        String from = msg.getFrom();
        String packetID = msg.getPacketID();
        // Bare address, lowercased, so that room lookups, blocking and contact keys all match one
        // form of the sender.
        final String fromJid = StringUtils.parseBareAddress(from).toLowerCase();
        String messageType = msg.getType().name();
        String messagebody = msg.getBody();
        // The message id is the packet id stripped of non-digits. For example, "ab12-34" becomes
        // "1234", and a packet with no id uses the current time in milliseconds instead.
        String time = packetID;
        if ((time == null) || (time.isEmpty())) {
            time = System.currentTimeMillis() + "";
        }
        String messageId = time.replaceAll("\\D+", "");

        // An error event is sent only when the error text is longer than one character; the packet
        // then falls through to the later checks.
        if ( (messageType.equals("error")) && (msg.getError().getMessage() !=null) && (msg.getError().getMessage().length() >1 ) ){
            Bundle param = new Bundle();
            param.putString("msg", msg.getError().getMessage());
            Global.eventListener.sendEvent(64, "MSG_ERROR", param, null);
        }


        PacketExtension readNotice = msg.getExtension("reding");
        PacketExtension chatStateExt = msg.getExtension("http://jabber.org/protocol/chatstates");
        // Chat states are taken only from non-error packets that do not come from a known
        // conference of this account.
        if ((chatStateExt != null) && (!messageType.equals("error")) && (!melodyService.getConferencesHash(account).containsKey(fromJid))) {
            ChatState state = null;
            try {
                // The extension's element name must match a ChatState constant exactly. An unknown
                // name throws, and the catch leaves state null, so no event is sent.
                state = ChatState.valueOf(chatStateExt.getElementName());
                melodyService.getRoster(this.account).setChatState(fromJid, state);
            } catch (Exception e) {
            }
            if (state != null) {
                Bundle param = new Bundle();
                param.putString("state", state.name());
                param.putString("jid", fromJid);
                Global.eventListener.sendEvent(5, "shatstat", param, null);
            }
            ChatState activ = ChatState.active;
        }

        // Receipts from non-error packets are handled here; a "request" receipt still lets the
        // packet go on to body processing.
        ReceiptExtension receipt = (ReceiptExtension) msg.getExtension("urn:xmpp:receipts");
        if ((receipt != null) && (!messageType.equals("error"))) {
            String receiptFrom = fromJid;
            // For a room sender, the full address with the occupant resource is kept, so the
            // receipt goes to or updates that occupant rather than the room.
            if (from.contains("conference")) {
                if (StringUtils.parseResource(from) != "") {
                    receiptFrom = from;
                }
            }
            String elementName = receipt.getElementName();
            String receivedTime;
            if (elementName.equals("request")) {
                melodyService.sendReceivedPacket(this.connection, receiptFrom, messageId);
            } else if (elementName.equals("received")) {
                receivedTime = receipt.getId();
                if (receivedTime != null) {
                    receivedTime.isEmpty();
                }
                MessageLog.editMessageNew(receiptFrom, messageId, ChatsDetails.Reciv.stlam);
                return;
            }
        }
        // A read notice plays the out-sound, marks the stored message as red and ends processing,
        // so its body is never shown.
        if (readNotice != null) {
            playOutChatSound();
            MessageLog.editMessageNew(fromJid, messageId, ChatsDetails.Reciv.red);
            return;
        }
        // Group and chat messages with a null or empty body are dropped here.
        if (messageType.equals("groupchat")) {
            String body = msg.getBody();
            if ((body != null) && (body.length() > 0)) {
                processGroupchatMessage(msg);
            }
        } else if ((messageType.equals("chat")) || (messageType.equals("normal")) || (messageType.equals("headline"))) {
            // The property names, turned to text, carry the count: a name such as "mael12" is an
            // answer from the sender, and "test" asks this client for its count.
            if (String.valueOf(msg.getPropertyNames()).contains("mael")) {
                // Answer to a contact-count query: show the result on the profile page
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The answer is used only when its thread field holds the sender's
                        // address, which must be longer than one character.
                        if ((msg.getThread() != null) && (msg.getThread().length() > 1)) {
                            try {
                                // This Handler is created on the main looper, so the 900 ms
                                // delayed update also runs on the UI thread; the text shown is the
                                // property-name text with "mael" removed.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        PageProfailShow.frindnumber.setText(String.valueOf(msg.getPropertyNames()).replaceAll("mael", ""));
                                        PageProfailShow.frindmail = msg.getThread();
                                        PageProfailShow.addfrind.setEnabled(true);
                                        PageProfailShow.mWaveDrawable.stop();
                                        PageProfailShow.frindnumber.setCompoundDrawables(null, null, null, null);
                                    }
                                }, 900);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                return;
            } else if (String.valueOf(msg.getPropertyNames()).contains("test")) {
                // Contact-count query: reply with the number of roster entries
                int contactCount = melodyService.getRoster(MelodyService.accuntsfull).getEntryCount();


                final Message reply = new Message(msg.getFrom(), Message.Type.normal);
                String id = System.currentTimeMillis() + "";
                // The count is put into the property name itself, for example "mael25" for 25
                // entries, which is what the "mael" branch above strips back out.
                reply.setProperty("mael" + contactCount, 4);
                reply.setThread(MelodyService.accuntsfull);
                reply.setPacketID(id);
                // The reply is sent on a new thread, and only when that account's connection
                // exists and is logged in.
                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        XMPPConnection con = melodyService.getConnection(MelodyService.accuntsfull);
                        if ((con != null) && (con.getUser() != null)) {
                            con.sendPacket(reply);
                        }
                    }
                };
                thread.start();
                return;
            }

            String body = msg.getBody();
            if ((body != null) && (body.length() > 0)) {

                processChatMessage(msg, messageType, messageId);
            }
        }
    }


    /**
     * Stores an incoming room message, after dropping upload notices, echoes of this user's own
     * nick and blocked occupants.
     */
    private void processGroupchatMessage(Message message) {
        String from = message.getFrom();
        String body = message.getBody();
        String packetID = message.getPacketID();
        // A missing packet id falls back to the current time in milliseconds.
        if ((packetID == null) || (packetID.isEmpty())) {
            packetID = System.currentTimeMillis() + "";
        }
        int messageDbId;
        try {
            // Integer.parseInt overflows on a 13-digit millisecond value, so the catch falls back
            // to the current time cast to int, which keeps only the low 32 bits and may be
            // negative.
            messageDbId = Integer.parseInt(packetID.replaceAll("[\\D]", ""));
        } catch (NumberFormatException e) {
            messageDbId = (int) System.currentTimeMillis();
        }
        String time = messageDbId + "";
        String nick = StringUtils.parseResource(from);
        String jid = StringUtils.parseBareAddress(from);
        String subject = message.getThread();
        // A body of exactly "is Upload Room" is turned into event 465 with the nick and room, and
        // is not stored.
        if ((body != null) && (body.length() > 1) && (body.equals("is Upload Room"))) {
            Bundle param = new Bundle();
            param.putString("nick", nick);
            param.putString("jid", jid);
            Global.eventListener.sendEvent(465, "shatstat", param, null);
            return;
        }
        Resources res = this.context.getResources();
        String nickname = res.getString(R.string.Me);
        String typemessage = "msg";
        if (message.getFileType() != null) {
            if (message.getFileType().contains("audio")) {
                typemessage = message.getFileType();
            } else if (message.getFileType().contains("img")) {
                typemessage = message.getFileType();
            }
        }
        // The own nick defaults to the R.string.Me text and is replaced by the nickname saved for
        // this room, if the account has joined it.
        if (melodyService.getConferencesHash(account).containsKey(jid)) {
            nickname = melodyService.getConferencesHash(account).get(jid).getNickname();
        }
        // A message from the user's own nick is the server's echo, so it only marks the stored
        // copy as stlam, keyed by the raw packet id.
        if (nickname.equals(nick)) {
            MessageLog.editMessageNew(jid, packetID, ChatsDetails.Reciv.stlam);
            return;
        }
        if (getblockroom(from)) {
            return;
        }
        // A room seen for the first time gets a Contact of type room, keyed by bare room address,
        // before the message is written.
        if (Global.contactListener.getContact(jid) == null) {
            Contact roomcontact = new Contact();
            roomcontact.jid = jid;
            roomcontact.type = Contact.Type.room;
            Global.contactListener.addContact(roomcontact);
        }
        Contact roomcontact = Global.contactListener.getContact(jid);
        ChatsDetails chatsDetails = new ChatsDetails(time, Tools.GetTime(), roomcontact, body, false, typemessage, ChatsDetails.Reciv.none, false, true, subject, nick, message.getFile(), 0);
        MessageLog.writeMessageNew(chatsDetails);
        // The direct notification is raised only when the body contains the user's own room
        // nickname.
        if (body.contains(nickname)) {
            Notify.messageNotify(account, from, Notify.Type.Direct, nick + ":" + body, null, null, null, null, null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Messages from this one nick are scanned for a nick inside the body and sent as event
            // 8 with the room.
            if (nick.equals("التميز")) {
                Intent intent = new Intent("com.eldezo.android.CONNECTION_RECONNECT");
                if(body !=null ) {
                    try {
                        // For example, "x: nick8y" gives " nick8y" after the colon, "nick8y" after
                        // the space, and "nick" before the "8". A body without those separators
                        // throws and is skipped.
                        String[] nickParts =
                                body.split(":")[1].split(" ")[1].split("8");

                        Bundle param2 = new Bundle();
                        param2.putString("nick", nickParts[0]);
                        param2.putString("room", jid);
                        Global.eventListener.sendEvent(8, "TMAYZ", param2, null);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // not an announcement of the form "...: nick8..."
                    }
                }
            }
        }
    }


    /**
     * Stores a one-to-one message, or a private message from a room occupant, after the
     * server-account, block, invitation and private-chat-off checks.
     */
    private void processChatMessage(Message message, final String messageType, String messageId) {
        String from = message.getFrom();
        String body = message.getBody();
        final String fromJid = StringUtils.parseBareAddress(from).toLowerCase();

        PacketExtension attachImg = message.getExtension("img");
        PacketExtension attachVid = message.getExtension("ved");
        PacketExtension attachFile = message.getExtension("file");
        PacketExtension attachAudio = message.getExtension("ply");
        // True when the bare sender is a joined room, meaning the message is a private message
        // from one of its occupants.
        boolean isConf = melodyService.getConferencesHash(account).containsKey(fromJid);
        // Messages from the server account with the "your funds" or "tmez" markers only update the
        // static fields above and are never stored.
        if ((fromJid.equals("server.example")) && (body != null) && (body.length() > 1)) {
            if (body.contains("your funds")) {
                Nkat = body.replaceAll("your funds", "");
                service.ReloadNikats();
                return;
            } else if (body.contains("tmez")) {
                Tmez = body.replaceAll("tmez", "");
                Bundle param = new Bundle();
                Global.eventListener.sendEvent(77, "TMYZ", param, null);
                return;
            } else if (prefs.getBoolean("zngarmsg", false) ) {
                if (messageType.equals("normal")) {
                    return;
                }
            }
        }
        // Blocking compares the full from address with the server account, then checks the local
        // part of the bare sender.
        if (!from.equals("server.example")) {
            if (getblockjid(fromJid)) {
                return;
            }
        }
        if ( message.getExtension("jabber:x:conference") != null){
            // Room invitations are not handled here
            return;
        }
        if (prefs.getBoolean("nutmsgz", false) ){
            // Private chat is switched off: tell the sender and drop the message. The other
            // side's own notice is dropped unanswered, or two such clients would answer forever.
            if ("تنبيه:".equals(message.getSubject()))
                return;
            final Message reply = new Message(fromJid, Message.Type.chat);
            String id = System.currentTimeMillis() + "";
            reply.setBody("الدردشة الخاصة مغلقة حاليا\nمن الطرف الاخر");
            reply.setPacketID(id);
            reply.setSubject("تنبيه:");
            Thread thread = new Thread() {

                @Override
                public void run() {
                    if ((connection != null) && (connection.getUser() != null)) {
                        connection.sendPacket(reply);
                    }
                }
            };
            thread.start();
            return;

        }
        // The unread count goes up only when this sender's chat is not the one currently open.
        if (!melodyService.getCurrentJid().equals(fromJid)) {
            melodyService.addMessagesCountx(account, fromJid);
        }
        // Occupant messages are keyed by the full address with resource, so each occupant gets its
        // own chatroom Contact and chat.
        if (isConf) {
            if (getblockroom(from)) {
                return;
            }
            if (Global.contactListener.getContact(from) == null) {
                Contact roomcontact = new Contact();
                roomcontact.jid = from;
                roomcontact.type = Contact.Type.chatroom;
                Global.contactListener.addContact(roomcontact);
            }
            Contact roomcontact = Global.contactListener.getContact(from);
            String typemessage = "msg";
            if (message.getFileType() != null) {
                if (message.getFileType().contains("audio")) {
                    typemessage = message.getFileType();
                } else if (message.getFileType().contains("img")) {
                    typemessage = message.getFileType();
                }
            }
            ChatsDetails chat = new ChatsDetails(messageId, Tools.GetTime(), roomcontact, body, false, typemessage, ChatsDetails.Reciv.none, false, false, null, null, message.getFile(), 0);
            MessageLog.writeMessageNew(chat);
            Notify.messageNotify(account, from, Notify.Type.Chat, body, attachImg, attachVid, attachFile, attachAudio, roomcontact);
        } else {
            // A plain contact seen for the first time is added with the lowercased bare address as
            // its key.
            if (Global.contactListener.getContact(fromJid) == null) {
                Contact contact = new Contact();
                contact.jid = fromJid;
                Global.contactListener.addContact(contact);
            }
            Contact contact = Global.contactListener.getContact(fromJid);
            String typemessage = "msg";
            if (message.getFileType() != null) {
                if (message.getFileType().contains("audio")) {
                    typemessage = message.getFileType();
                } else if (message.getFileType().contains("img")) {
                    typemessage = message.getFileType();
                }
            }
            ChatsDetails chat=new  ChatsDetails(messageId, Tools.GetTime(), contact, body, false, typemessage, ChatsDetails.Reciv.none, false, false, null, null, message.getFile(), 0);
            MessageLog.writeMessageNew(chat);

            Notify.messageNotify(this.account, fromJid, Notify.Type.Chat, body, attachImg, attachVid, attachFile, attachAudio, contact);
        }

    }

    /**
     * Plays the out-sound unless the ringer is silent; if reading the ringer mode fails, the error
     * is ignored and the sound still plays.
     */
    public void playOutChatSound() {
        try {
            int ringerMode = this.audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                return;
            }
        } catch (Exception e) {
        }
        this.notificationsQueue.postRunnable(new Runnable() {
            public void run() {
                try {
                    // Two calls within 100 ms in either direction play only once, because the
                    // first call sets the timestamp.
                    if (Math.abs(System.currentTimeMillis() - MsgListener.this.lastSoundOutPlay) <= 100L) {
                        return;
                    }
                    MsgListener.this.lastSoundOutPlay = System.currentTimeMillis();
                    // The SoundPool is built lazily, allows three streams on the system stream,
                    // and plays each sample as soon as its load completes with status 0.
                    if (MsgListener.this.soundPool == null) {
                        MsgListener.this.soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
                        MsgListener.this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                if (status == 0) {
                                    try {
                                        soundPool.play(sampleId, 1.0F, 1.0F, 1, 0, 1.0F);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                    }
                    // The flag keeps the sample from being loaded more than once, even while load
                    // has not yet returned an id.
                    if ((MsgListener.this.soundOut == 0) && (!MsgListener.this.soundOutLoaded)) {
                        MsgListener.this.soundOutLoaded = true;
                        MsgListener.this.soundOut = MsgListener.this.soundPool.load(MsgListener.this.melodyService, R.raw.sound_out, 1);
                    }
                    // Plays directly once an id exists; on the first call the load listener also
                    // plays the sample when it finishes loading.
                    if (MsgListener.this.soundOut != 0) {
                        MsgListener.this.soundPool.play(MsgListener.this.soundOut, 1.0F, 1.0F, 1, 0, 1.0F);
                    }
                } catch (Exception e) {
                }
            }
        });
    }
    /**
     * Takes the local part of the address; an empty local part is never treated as blocked.
     */
    public static boolean getblockjid(String fromJid) {
        String name = StringUtils.parseName(fromJid);
        return name.length() > 0 && ActivityChatDetails.getblockjid(name);
    }

    /**
     * Takes the resource, which is the occupant nick of a room address; an address with no
     * resource is never treated as blocked.
     */
    public static boolean getblockroom(String fromJid) {
        String nick = StringUtils.parseResource(fromJid);
        return nick.length() > 0 && ActivityChatDetails.getblockroom(nick);
    }

}

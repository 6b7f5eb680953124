/*
 * Keeps the app's XMPP state for every enabled account: connections, rosters, rooms, in-memory
 * chat lists, counters and marks. Logins run one at a time on a single worker thread. connect
 * reads enabled account rows; login opens and authenticates a connection; setUp attaches message,
 * presence, invitation, file and roster listeners before publishing the connection in connections.
 * Results and contact-list changes are posted to the main thread through runOnUiThread. Most maps
 * are keyed by account JID or by key(account, jid). The message-sending and bot methods use the
 * account in accuntsfull. The system-started instance forwards to the object from getInstance,
 * which holds all of this state.
 */
package com.eldezo.android.nawrs;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.eldezo.R;
import com.eldezo.android.Chats.ChatsDetails;
import com.eldezo.android.IconPicker;
import com.eldezo.android.MemberAdapter.ChatsAdeqter.Contactx;
import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.MessageItem;
import com.eldezo.android.MessageLog;
import com.eldezo.android.Notify;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.jhfss.dsfdsf;
import com.eldezo.android.list.ConListener;
import com.eldezo.android.list.MsgListener;
import com.eldezo.android.list.MucParticipantStatusListener;
import com.eldezo.android.receivers.ChangeConnectionReceiver;
import com.eldezo.android.room.Groupx;
import com.eldezo.android.smiles.Smiles;
import com.eldezo.android.talk.Global;
import com.eldezo.android.talk.MeloDyTalkApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import other.melody.ejabberd.Connection;
import other.melody.ejabberd.ConnectionConfiguration;
import other.melody.ejabberd.PacketListener;
import other.melody.ejabberd.Roster;
import other.melody.ejabberd.SmackRoster;
import other.melody.ejabberd.SmackRosterEntry;
import other.melody.ejabberd.RosterListener;
import other.melody.ejabberd.SASLAuthentication;
import other.melody.ejabberd.SmackConfiguration;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.DefaultPacketExtension;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.provider.PacketExtensionProvider;
import other.melody.ejabberd.provider.ProviderManager;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.filetransfer.FileTransferListener;
import other.melody.xmpp.filetransfer.FileTransferManager;
import other.melody.xmpp.filetransfer.FileTransferRequest;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.InvitationListener;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.ChatStateExtension;
import other.melody.xmpp.packet.ReceiptExtension;

/**
 * The XMPP side of the app: one connection per enabled account row, its roster, rooms and chats.
 * A singleton that works before (and without) the system starting the service; the system
 * instance only keeps the process alive and asks the singleton to connect.
 */
public class MelodyService extends Service {
    /**
     * Last account passed to connect or setUp. sendMessageNew, sendMessageFileNew and sendBot send
     * through this account's connection.
     */
    public static String accuntsfull = "";
    // Who waits for the next login result: 1 the login screen, 2 the registration screen.
    public static int addacont;
    // Day (MM:dd:yyyy) the message-count gift was last claimed; AddPontic stops counting that day.
    public static String datawep = "";

    /**
     * Address that sendBot's support and points messages go to.
     */
    private static final String BOT = "server.example";
    private static final String CAPS_NS = "http://jabber.org/protocol/caps";
    /**
     * Node published in our own caps; contacts' caps nodes are read back into Contact.node and by
     * getNode.
     */
    private static final String CAPS_NODE = "http://eldezo.com/caps";
    /**
     * Ten minutes in milliseconds, 600000.
     */
    private static final long AUTO_AWAY_MS = 10 * 60 * 1000L;

    private static MelodyService instance;
    private static Smiles smiles;

    public boolean autoStatus;
    public Presence oldPresence;
    /**
     * Live connections by account JID. setUp adds an entry only after all listeners are attached;
     * disconnect removes it.
     */
    public final Map<String, XMPPConnection> connections = new ConcurrentHashMap<>();
    // An account's last connection after it closed (getUser() null), until the next login.
    private final Map<String, XMPPConnection> closed = new ConcurrentHashMap<>();

    /**
     * Last presence built by sendPresence for any account; autoAway reads its availability, mode,
     * status and priority.
     */
    private Presence presence = new Presence(Presence.Type.available);
    /**
     * Accounts with a login queued or running. add returns false for a duplicate, which is how
     * connect(jid) skips a second request.
     */
    private final Set<String> connecting = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Single thread, so logins and queued closes run one after another in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<String, ConListener> conListeners = new ConcurrentHashMap<>();
    private final Map<String, Roster> rosters = new ConcurrentHashMap<>();
    private final Map<String, Hashtable<String, MultiUserChat>> conferences = new ConcurrentHashMap<>();
    /**
     * Joined rooms per account: room JID to Conference. Entries are written only after a join
     * succeeds; MucParticipantStatusListener reads this table.
     */
    private final Map<String, Hashtable> joined = new ConcurrentHashMap<>();
    /**
     * Chat lists in memory, keyed by key(account, jid).
     */
    private final Map<String, List<ChatsDetails>> messages = new ConcurrentHashMap<>();
    private final Map<String, Collection<String>> activeChats = new ConcurrentHashMap<>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private final Set<String> highlights = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Bare JID to the time its presence became unavailable while we were connected; used by
     * getStatus.
     */
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    private final Map<String, String> texts = new ConcurrentHashMap<>();
    private final List<String> collapsedGroups = new ArrayList<>();
    /**
     * JID of the open chat; "me" until a screen sets one.
     */
    private volatile String currentJid = "me";
    private IconPicker iconPicker;
    private FileTransferRequest incomingRequest;
    private SipAudioCall incomingCall;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ChangeConnectionReceiver networkReceiver;
    /**
     * Switches to away only when an account is authenticated, auto-away is not already active and
     * the last presence is available with no mode, available or chat. dnd, xa or away stay as they
     * are. The old presence is saved and away is sent to every account with the same status and
     * priority.
     */
    private final Runnable autoAway = new Runnable() {
        public void run() {
            Presence.Mode m = presence.getMode();
            if (isAuthenticated() && !autoStatus && presence.isAvailable()
                    && (m == null || m == Presence.Mode.available || m == Presence.Mode.chat)) {
                oldPresence = presence;
                autoStatus = true;
                sendPresence(presence.getStatus(), Presence.Mode.away.name(), presence.getPriority());
            }
        }
    };

    static {
        // Runs once per process: the local SOCKS5 proxy is disabled, and PLAIN is put first among
        // the SASL mechanisms.
        SmackConfiguration.setLocalSocks5ProxyEnabled(false);
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        // Parser for incoming caps. It keeps only the node attribute; String.valueOf turns a
        // missing one into the text "null". It then advances to the closing c tag so the rest of
        // the stanza parses normally.
        ProviderManager.getInstance().addExtensionProvider("c", CAPS_NS, new PacketExtensionProvider() {
            public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
                DefaultPacketExtension caps = new DefaultPacketExtension("c", CAPS_NS);
                caps.setValue("node", String.valueOf(parser.getAttributeValue("", "node")));
                while (parser.getEventType() != XmlPullParser.END_TAG || !"c".equals(parser.getName())) {
                    parser.next();
                }
                return caps;
            }
        });
    }

    // Entity caps (XEP-0115, legacy form) so that other copies of the app recognise this client.
    private static final PacketExtension CAPS = new PacketExtension() {
        public String getElementName() {
            return "c";
        }

        public String getNamespace() {
            return CAPS_NS;
        }

        public String toXML() {
            return "<c xmlns=\"" + CAPS_NS + "\" node=\"" + CAPS_NODE + "\" ver=\"3.3.1\"/>";
        }
    };

    public static synchronized MelodyService getInstance() {
        if (instance == null) {
            // The singleton gets the application context, so it can use the content resolver,
            // preferences and broadcasts without being started by the system.
            instance = new MelodyService();
            instance.attachBaseContext(MeloDyTalkApp.getContext());
        }
        return instance;
    }

    /**
     * Created once, from the context of the first caller.
     */
    public static Smiles getSmiles(Context context) {
        if (smiles == null) {
            smiles = new Smiles(context);
        }
        return smiles;
    }

    // The singleton watches the network from the service's start until it stops.
    @Override
    public void onCreate() {
        super.onCreate();
        // The system's instance is not the singleton; the receiver is registered on, and owned by,
        // getInstance().
        getInstance().watchNetwork();
    }

    @Override
    public void onDestroy() {
        MelodyService s = getInstance();
        // Unregistered from the singleton, the object that registered it.
        if (s.networkReceiver != null) s.unregisterReceiver(s.networkReceiver);
        s.networkReceiver = null;
        super.onDestroy();
    }

    // A fresh receiver at the start and after each login: one instance starts one reconnect loop,
    // and it skips the sticky broadcast that registering replays.
    private void watchNetwork() {
        if (networkReceiver != null) unregisterReceiver(networkReceiver);
        networkReceiver = new ChangeConnectionReceiver();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is not read. After START_STICKY restarts, connect runs again for every
        // enabled account.
        getInstance().connect();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void runOnUiThread(Runnable r) {
        // Already on the main thread, the runnable runs before this returns; otherwise it is
        // queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    // ---- connections

    private List<String> enabledAccounts() {
        List<String> list = new ArrayList<>();
        // Only rows with enabled = '1'. JIDs are trimmed so they match the keys used in the maps.
        Cursor c = getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                list.add(c.getString(c.getColumnIndex("jid")).trim());
            }
            c.close();
        }
        return list;
    }

    public void connect() {
        // Accounts that are already online or on their way are skipped inside connect(jid).
        for (String jid : enabledAccounts()) {
            connect(jid);
        }
    }

    // Starts logging in an account unless it is online or already on its way.
    public void connect(final String jid) {
        XMPPConnection c = connections.get(jid);
        // A live authenticated connection, or a login already in connecting, makes this a no-op.
        if ((c != null && c.isAuthenticated()) || !connecting.add(jid)) {
            return;
        }
        accuntsfull = jid;
        runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.showConnecting();
            }
        });
        worker.execute(new Runnable() {
            public void run() {
                try {
                    login(jid);
                } finally {
                    // Cleared even when login fails or returns early, so a later connect can try
                    // again.
                    connecting.remove(jid);
                }
            }
        });
    }

    public void reconnect() {
        // disconnect queues the closes on the worker before connect queues the logins, so each
        // close runs before that account's new login.
        disconnect();
        connect();
    }

    public void disconnect() {
        // Iterates over a copy of the keys, since disconnect(key) removes entries.
        for (String key : new ArrayList<>(connections.keySet())) {
            disconnect(key);
        }
    }

    // Closed on the worker, so a later login of the same account comes after it.
    public void disconnect(String jid) {
        final XMPPConnection c = connections.remove(jid);
        // Room objects and the joined list go with the connection, so inRoom checks for this
        // account are false from now on.
        conferences.remove(jid);
        joined.remove(jid);
        if (c != null) {
            // Kept so getConnection still returns something until the next login replaces it.
            closed.put(jid, c);
            worker.execute(new Runnable() {
                public void run() {
                    c.disconnect();
                }
            });
        }
    }

    public void addConnection(String key, XMPPConnection connection) {
        connections.put(key, connection);
    }

    public XMPPConnection getConnection(String account) {
        if (account == null) {
            return null;
        }
        XMPPConnection c = connections.get(account);
        // The result may be a closed or unauthenticated connection; callers that send check
        // isAuthenticated first.
        return c != null ? c : closed.get(account);
    }

    public ConListener getConnectionListener(String account) {
        return conListeners.get(account);
    }

    /**
     * True if at least one account is authenticated.
     */
    public boolean isAuthenticated() {
        for (XMPPConnection c : connections.values()) {
            if (c.isAuthenticated()) {
                return true;
            }
        }
        return false;
    }

    private boolean enabled(String jid) {
        // Queries the provider again on each call.
        return enabledAccounts().contains(jid);
    }

    private void login(String jid) {
        // Re-reads the row and also requires it to still be enabled; a missing or disabled row
        // ends the login with no result.
        Cursor cur = getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "jid = ? AND enabled = '1'", new String[]{jid}, null);
        if (cur == null) {
            return;
        }
        String password, resource, server;
        int port;
        try {
            if (!cur.moveToFirst()) {
                return;
            }
            password = cur.getString(cur.getColumnIndex("password"));
            resource = cur.getString(cur.getColumnIndex("resource"));
            server = cur.getString(cur.getColumnIndex("server"));
            port = cur.getInt(cur.getColumnIndex("port"));
        } finally {
            cur.close();
        }
        // Removes the old connection from the maps. Its close is queued on this same single
        // worker, so it runs after this login task returns.
        disconnect(jid);
        ConnectionConfiguration config = new ConnectionConfiguration(server, port, StringUtils.parseServer(jid));
        // Plain stream, no compression and no automatic presence; setUp sends the saved presence
        // itself.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setCompressionEnabled(false);
        config.setSendPresence(false);
        XMPPConnection conn = new XMPPConnection(config);
        try {
            conn.connect();
            // Host and port come from the row, the service name from the JID's domain, and the
            // user name from its local part: "ann@host" logs in as "ann".
            conn.login(StringUtils.parseName(jid), password, resource);
        } catch (XMPPException | RuntimeException e) {
            // A refusal after the stream is up is a wrong name or password: 401 in XMPP terms.
            final String error = (conn.isConnected() ? "401 " : "") + e.getMessage();
            conn.disconnect();
            runOnUiThread(new Runnable() {
                public void run() {
                    loginDone(false, error);
                }
            });
            return;
        }
        // If the account was disabled during login, the new connection is closed and no result is
        // reported.
        if (!enabled(jid)) {
            conn.disconnect();
            return;
        }
        setUp(jid, conn);
        final String done = jid;
        runOnUiThread(new Runnable() {
            public void run() {
                loginDone(true, done);
            }
        });
    }

    private void loginDone(boolean ok, String text) {
        // Read and cleared at once, so a result reaches a waiting screen only once.
        int waiting = addacont;
        addacont = 0;
        if (waiting == 1 && rxsem.activity != null) {
            if (ok) {
                rxsem.showLoginDone(this, text);
            } else {
                rxsem.showLoginFailed(this, text);
            }
        } else if (waiting == 2 && dsfdsf.activity != null) {
            if (ok) {
                dsfdsf.showLoginDone(this, text);
            } else {
                dsfdsf.showLoginFailed(this, text);
            }
        }
        if (ok) {
            // After a successful login, a new network receiver replaces the old one (see
            // watchNetwork).
            watchNetwork();
            MainActivity.showConnectionState();
            // Asks any screens that listen for this action to refresh.
            sendBroadcast(new Intent("com.eldezo.android.UPDATE"));
        } else {
            MainActivity.showOffline(text);
        }
    }

    private void setUp(final String account, final XMPPConnection conn) {
        // Kept so getConnectionListener can return it.
        ConListener listener = new ConListener(account);
        conn.addConnectionListener(listener);
        conListeners.put(account, listener);
        // All message stanzas of this connection go to MsgListener.
        conn.addPacketListener(new MsgListener(this, conn, account), new PacketTypeFilter(Message.class));
        conn.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                Presence p = (Presence) packet;
                // Only subscribe requests are handled here; contacts' presence reaches the app
                // through the roster listener.
                if (p.getType() == Presence.Type.subscribe) {
                    subscriptionRequest(account, conn, StringUtils.parseBareAddress(p.getFrom()));
                }
            }
        }, new PacketTypeFilter(Presence.class));
        MultiUserChat.addInvitationListener(conn, new InvitationListener() {
            public void invitationReceived(Connection c, String room, String inviter, String reason, String password, Message m) {
                invitation(room, StringUtils.parseBareAddress(inviter));
            }
        });
        // At most one discovery manager per connection.
        if (ServiceDiscoveryManager.getInstanceFor(conn) == null) {
            new ServiceDiscoveryManager(conn);
        }
        new FileTransferManager(conn).addFileTransferListener(new FileTransferListener() {
            public void fileTransferRequest(FileTransferRequest request) {
                // Only the latest request is kept; a newer one replaces an unanswered one.
                incomingRequest = request;
                Notify.incomingFile(request.getRequestor(), request.getFileName());
            }
        });
        final SmackRoster roster = conn.getRoster();
        // Manual mode: the library does not answer subscribe requests; the presence listener above
        // does.
        roster.setSubscriptionMode(SmackRoster.SubscriptionMode.manual);
        roster.addRosterListener(new RosterListener() {
            public void entriesAdded(Collection<String> jids) {
                contactsChanged(roster, jids);
            }

            public void entriesUpdated(Collection<String> jids) {
                contactsChanged(roster, jids);
            }

            public void entriesDeleted(Collection<String> jids) {
                contactsChanged(roster, jids);
            }

            public void presenceChanged(Presence p) {
                String jid = StringUtils.parseBareAddress(p.getFrom());
                if (!p.isAvailable()) {
                    // Records when a contact went offline, for getStatus's "last seen".
                    lastSeen.put(jid, System.currentTimeMillis());
                }
                contactsChanged(roster, Collections.singletonList(jid));
            }
        });
        // Wrapper used by the screens; getRoster returns it only while the connection is
        // authenticated.
        rosters.put(account, new Roster(conn));
        // Published only after every listener is attached, so isAuthenticated and sendPacket see
        // only fully set-up connections.
        connections.put(account, conn);
        accuntsfull = account;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Sends the saved status and mode with priority 0; this also replaces the presence field.
        sendPresence(account, prefs.getString("currentStatus", ""), prefs.getString("currentMode", "available"), 0);
        runOnUiThread(new Runnable() {
            public void run() {
                // Works on a copy because it removes while iterating. User contacts missing from
                // this roster are dropped; other row types stay.
                for (Contact c : new ArrayList<>(Global.contactListener.mContactList)) {
                    if (c.type == Contact.Type.user && roster.getEntry(c.jid) == null) {
                        Global.contactListener.removeContact(c);
                    }
                }
            }
        });
        List<String> jids = new ArrayList<>();
        for (SmackRosterEntry e : roster.getEntries()) {
            jids.add(e.getUser());
        }
        // Mirrors the whole roster once; later changes arrive through the roster listener.
        contactsChanged(roster, jids);
    }

    // Mirrors roster entries into the contact list (status 1 online .. 6 offline, as the lists show it).
    private void contactsChanged(final SmackRoster roster, final Collection<String> jids) {
        runOnUiThread(new Runnable() {
            public void run() {
                for (String jid : jids) {
                    SmackRosterEntry e = roster.getEntry(jid);
                    Contact c = Global.contactListener.getContact(jid);
                    // A room, request or invitation row with the same JID is neither updated nor
                    // removed.
                    if (c != null && c.type != Contact.Type.user) {
                        continue;
                    }
                    // No roster entry means the contact was deleted, so its row goes too.
                    if (e == null) {
                        if (c != null) {
                            Global.contactListener.removeContact(c);
                        }
                    } else {
                        if (c == null) {
                            c = new Contact();
                            c.jid = jid;
                        }
                        Presence p = roster.getPresence(jid);
                        // A missing roster name is stored as "", as is a missing status text.
                        c.name = e.getName() == null ? "" : e.getName();
                        c.subscription = e.getType().name();
                        c.statusText = p.getStatus() == null ? "" : p.getStatus();
                        c.status = statusOf(p);
                        PacketExtension caps = p.getExtension("c", CAPS_NS);
                        // "" when the contact's presence carries no caps.
                        c.node = caps instanceof DefaultPacketExtension ? ((DefaultPacketExtension) caps).getValue("node") : "";
                        Global.contactListener.addContact(c);
                    }
                    // Raised for every JID, including removed ones and unchanged ones.
                    contactEvent(jid);
                }
            }
        });
    }

    /**
     * Unavailable gives 6. When available, xa is 2, away 3, chat 4 and dnd 5; no mode or
     * "available" is 1. A dnd contact therefore shows 5.
     */
    private static int statusOf(Presence p) {
        if (!p.isAvailable()) {
            return 6;
        }
        Presence.Mode m = p.getMode();
        if (m == Presence.Mode.xa) {
            return 2;
        } else if (m == Presence.Mode.away) {
            return 3;
        } else if (m == Presence.Mode.chat) {
            return 4;
        } else if (m == Presence.Mode.dnd) {
            return 5;
        }
        return 1;
    }

    private void contactEvent(String jid) {
        Bundle b = new Bundle();
        b.putString("jid", jid);
        Global.eventListener.sendEvent(266, "CONTACT_UPDATED", b, null);
    }

    // Someone asks to see our presence: accepted at once if we asked them first, else shown as a request.
    private void subscriptionRequest(String account, XMPPConnection conn, final String from) {
        // Any existing roster entry counts, whatever its subscription state, and gets a subscribed
        // reply.
        if (conn.getRoster().getEntry(from) != null) {
            Presence ok = new Presence(Presence.Type.subscribed);
            ok.setTo(from);
            conn.sendPacket(ok);
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                Contact c = new Contact();
                c.type = Contact.Type.adfrind;
                c.jid = from;
                c.name = from;
                Global.contactListener.addContact(c);
                contactEvent(from);
            }
        });
        // Called on the connection's packet thread, not posted to the main thread.
        Notify.subscribtionNotify(from);
    }

    private void invitation(final String room, final String inviter) {
        runOnUiThread(new Runnable() {
            public void run() {
                Contact c = new Contact();
                c.type = Contact.Type.invite;
                c.jid = StringUtils.parseName(room);
                c.name = c.jid;
                c.statusText = inviter;
                Global.contactListener.addContact(c);
                contactEvent(c.jid);
            }
        });
        Notify.inviteNotify(room, inviter);
    }

    public FileTransferRequest getIncomingRequest() {
        return incomingRequest;
    }

    public SipManager getSipManager(String account) {
        // A new SipManager on every call; the account is not used.
        return SipManager.newInstance(this);
    }

    public SipAudioCall getIncomingCall() {
        return incomingCall;
    }

    public void setIncomingCall(SipAudioCall call) {
        incomingCall = call;
        // Broadcast so listening screens can fetch the call with getIncomingCall.
        sendBroadcast(new Intent("com.eldezo.android.INCOMING_CALL"));
    }

    // ---- roster and presence

    public Roster getRoster(String account) {
        // Null while the account is missing or not authenticated, even if a wrapper is still
        // stored.
        return smackRoster(account) == null ? null : rosters.get(account);
    }

    private SmackRoster smackRoster(String account) {
        XMPPConnection c = getConnection(account);
        return c == null || !c.isAuthenticated() ? null : c.getRoster();
    }

    public void sendPacket(String account, Packet packet) {
        XMPPConnection c = getConnection(account);
        if (c != null && c.isAuthenticated()) {
            c.sendPacket(packet);
        }
    }

    public void addContact(final String account, final String jid, final String name, final String group) {
        final SmackRoster roster = smackRoster(account);
        if (roster == null) {
            return;
        }
        new Thread() {
            public void run() {
                try {
                    // Runs on its own thread because createEntry waits for the server. An empty
                    // group means no groups; a failure is only printed.
                    roster.createEntry(jid, name, group == null || group.length() == 0 ? null : new String[]{group});
                } catch (XMPPException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // A room occupant's presence comes from the room, anyone else's from the roster; never null.
    public Presence getPresence(String account, String jid) {
        Presence p = null;
        // Looked up by bare address. Only a JID with a resource in a known room gives occupant
        // presence: "lobby@conf/ann" is an occupant, while "lobby@conf" goes to the roster.
        MultiUserChat muc = getConferencesHash(account).get(StringUtils.parseBareAddress(jid));
        if (muc != null && StringUtils.parseResource(jid).length() > 0) {
            p = muc.getOccupantPresence(jid);
        } else {
            SmackRoster roster = smackRoster(account);
            if (roster != null) {
                p = roster.getPresence(jid);
            }
        }
        // Falls back to an unavailable presence, so callers never check for null.
        return p != null ? p : new Presence(Presence.Type.unavailable);
    }

    // Status text when online, "last seen" when the contact went offline while we watched.
    public String getStatus(String account, String jid) {
        Presence p = getPresence(account, jid);
        if (p.isAvailable()) {
            return p.getStatus() == null ? "" : p.getStatus();
        }
        // Keyed by bare JID. The result is "day/month hour:minute" after the string resource, or
        // "" when we never saw the contact go offline.
        Long t = lastSeen.get(StringUtils.parseBareAddress(jid));
        return t == null ? "" : getString(R.string.Thelasttimetheclockappeared) + " " + DateFormat.format("dd/MM HH:mm", t);
    }

    public String getNode(String account, String jid) {
        PacketExtension caps = getPresence(account, jid).getExtension("c", CAPS_NS);
        // Returns null when there are no caps, whereas contactsChanged stores "".
        return caps instanceof DefaultPacketExtension ? ((DefaultPacketExtension) caps).getValue("node") : null;
    }

    public void sendPresence(String status, String mode, int priority) {
        // Copies the keys, then sends to each account; the presence field ends up as the last
        // account's.
        for (String account : new ArrayList<>(connections.keySet())) {
            sendPresence(account, status, mode, priority);
        }
    }

    // mode is a Presence.Mode name, or "unavailable" to appear offline.
    public void sendPresence(String account, String status, String mode, int priority) {
        Presence p;
        if ("unavailable".equals(mode)) {
            p = new Presence(Presence.Type.unavailable);
        } else {
            p = new Presence(Presence.Type.available);
            try {
                // valueOf throws for an unknown name, so a value such as "busy" falls back to
                // available.
                p.setMode(Presence.Mode.valueOf(mode));
            } catch (RuntimeException e) {
                p.setMode(Presence.Mode.available);
            }
        }
        p.setStatus(status);
        p.setPriority(priority);
        // Every presence carries our caps, including unavailable ones.
        p.addExtension(CAPS);
        // Recorded even when sendPacket drops it because the account is offline.
        presence = p;
        sendPacket(account, p);
    }

    public void setGlobalState(String status) {
        // Keeps the saved mode and sends priority 0 to every account.
        String mode = PreferenceManager.getDefaultSharedPreferences(this).getString("currentMode", "available");
        sendPresence(status, mode, 0);
    }

    // Auto-away: ten idle minutes switch to "away"; the screens restore oldPresence when autoStatus is set.
    public void resetTimer() {
        // Removing first leaves at most one pending auto-away; each call restarts the ten minutes.
        handler.removeCallbacks(autoAway);
        handler.postDelayed(autoAway, AUTO_AWAY_MS);
    }

    public void setPreference(String key, Object value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Boolean and Integer keep their type. Anything else is stored as text: a Long 5 becomes
        // "5", and null becomes "null".
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else {
            e.putString(key, String.valueOf(value));
        }
        // apply writes in the background and returns at once.
        e.apply();
    }

    public IconPicker getIconPicker() {
        if (iconPicker == null) {
            iconPicker = new IconPicker(this);
        }
        return iconPicker;
    }

    // ---- messages

    private static String key(String account, String jid) {
        // "ann@host" with "bob@host" gives "ann@host\nbob@host".
        return account + "\n" + jid;
    }

    public List<ChatsDetails> getMessageListNew(String account, String jid) {
        List<ChatsDetails> list = messages.get(key(account, jid));
        // The first read creates and stores an empty list, so later reads return the same object.
        if (list == null) {
            list = new ArrayList<>();
            messages.put(key(account, jid), list);
        }
        return list;
    }

    public void setMessageListNew(String account, String jid, List<ChatsDetails> list) {
        messages.put(key(account, jid), list);
    }

    // The chat list's delete passes an empty list: the chat's messages leave memory.
    public void setMessageList(String account, String jid, List<MessageItem> list) {
        messages.remove(key(account, jid));
    }

    private Message chat(String to, String id) {
        // Chat message with a chosen packet id; receipts reuse the id of the message they answer.
        Message m = new Message(to, Message.Type.chat);
        m.setPacketID(id);
        return m;
    }

    public void sendMessageNew(ChatsDetails chat) {
        // Logged before any send, so the message appears even offline. In that case it is marked
        // Reciv.none with progress 0 and not sent.
        MessageLog.writeMessageNew(chat);
        String to = chat.getFriend().jid;
        XMPPConnection c = getConnection(accuntsfull);
        if (c == null || !c.isAuthenticated()) {
            MessageLog.editMessageNewFile(to, chat.getId(), ChatsDetails.Reciv.none, 0, null);
            return;
        }
        Message m = chat(to, chat.getId());
        m.setBody(chat.getContent());
        // Asks the peer for a delivery receipt.
        m.addExtension(new ReceiptExtension("request", null));
        c.sendPacket(m);
    }

    // After an upload: tells the peer the stored file name and its kind ("img" or "audio").
    public void sendMessageFileNew(ChatsDetails msg, String fileName, String type) {
        XMPPConnection c = getConnection(accuntsfull);
        if (c == null || !c.isAuthenticated()) {
            // Offline file messages are marked Reciv.none with progress 100, since the upload
            // itself already finished.
            MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(), ChatsDetails.Reciv.none, 100, null);
            return;
        }
        Message m = chat(msg.getFriend().jid, msg.getId());
        m.setBody(msg.getContent());
        m.setFile(fileName);
        m.setFileType(type);
        m.addExtension(new ReceiptExtension("request", null));
        c.sendPacket(m);
    }

    // Delivery receipt: carries the original message id as its own packet id.
    public void sendReceivedPacket(XMPPConnection connection, String to, String id) {
        Message m = chat(to, id);
        m.addExtension(new ReceiptExtension("received", id));
        // No authentication check here; the caller passes the connection the message arrived on.
        connection.sendPacket(m);
    }

    // Read receipt for one message.
    public void sendRedingPacket(XMPPConnection connection, String jid, String id) {
        if (connection == null || !connection.isAuthenticated()) {
            return;
        }
        Message m = chat(jid, id);
        m.addExtension(new DefaultPacketExtension("reding", "reding"));
        connection.sendPacket(m);
    }

    public void setChatState(String account, String jid, ChatState state) {
        XMPPConnection c = getConnection(account);
        // Room JIDs get no chat states; neither does an offline account.
        if (c == null || !c.isAuthenticated() || getConferencesHash(account).containsKey(jid)) {
            return;
        }
        Message m = new Message(jid, Message.Type.chat);
        m.addExtension(new ChatStateExtension(state));
        c.sendPacket(m);
    }

    private void sendBot(String body, String subject) {
        XMPPConnection c = getConnection(accuntsfull);
        if (c != null && c.isAuthenticated()) {
            // Sent only when the current account is authenticated; otherwise the message is
            // dropped without notice.
            Message m = new Message(BOT, Message.Type.chat);
            m.setBody(body);
            m.setSubject(subject);
            c.sendPacket(m);
        }
    }

    public void sendMessageSupport(String text) {
        sendBot(text, "support");
    }

    // Purchased points (3000, 6000, 10000) are credited by the server bot.
    public void sendError() {
        sendBot("nkatsaddnew", "3000");
    }

    public void sendErrormail() {
        sendBot("nkatsaddnew", "6000");
    }

    public void sendErrorlog() {
        sendBot("nkatsaddnew", "10000");
    }

    // Gift for 1000 room messages, once a day.
    public void sendErrorx() {
        // The same value is sent as the subject and stored in datawep.
        sendBot("nkatsaddhdya", MeloDyTalkApp.YUMPOINTES);
        datawep = MeloDyTalkApp.YUMPOINTES;
    }

    // ---- chat bookkeeping

    public String getCurrentJid() {
        return currentJid;
    }

    public void setCurrentJid(String jid) {
        currentJid = jid;
    }

    public String getText(String jid) {
        String t = texts.get(jid);
        return t == null ? "" : t;
    }

    public void setText(String jid, String text) {
        texts.put(jid, text);
    }

    public Collection<String> getActiveChats(String account) {
        // String.valueOf maps a null account to the key "null", as getConferencesHash and
        // getJoinedConferences also do.
        Collection<String> chats = activeChats.get(String.valueOf(account));
        if (chats == null) {
            // Synchronized list. add does not check for duplicates, and remove takes out one
            // occurrence.
            chats = Collections.synchronizedList(new ArrayList<String>());
            activeChats.put(String.valueOf(account), chats);
        }
        return chats;
    }

    public void addActiveChat(String account, String jid) {
        getActiveChats(account).add(jid);
    }

    public void removeActiveChat(String account, String jid) {
        getActiveChats(account).remove(jid);
    }

    public List<String> getCollapsedGroups() {
        // Returned live; callers change it directly.
        return collapsedGroups;
    }

    public void addMessagesCountx(String account, String jid) {
        Integer n = counts.get(key(account, jid));
        // A missing count becomes 1, and 1 becomes 2.
        counts.put(key(account, jid), n == null ? 1 : n + 1);
    }

    public int getMessagesCount(String account, String jid) {
        Integer n = counts.get(key(account, jid));
        return n == null ? 0 : n;
    }

    public void removeMessagesCountx(String account, String jid) {
        counts.remove(key(account, jid));
    }

    public void addHighlight(String account, String jid) {
        highlights.add(key(account, jid));
    }

    public boolean isHighlight(String account, String jid) {
        return highlights.contains(key(account, jid));
    }

    public void removeHighlight(String account, String jid) {
        highlights.remove(key(account, jid));
    }

    // Stored unread counters of a chat go back to zero.
    public void removeUnreadMesage(String account, String jid) {
        ContentValues v = new ContentValues();
        v.put("cot", 0);
        // Matches by jid alone and sets cot to 0 only on rows where it is above 0.
        getContentResolver().update(MelodyProvider.CONTENT_URI, v, "jid = ? AND cot > 0", new String[]{jid});
    }

    // The chats tab's unread badge of a chat is cleared, in memory and stored.
    public void NewRemovesCount(String account, String jid, Activity activity) {
        Contactx row = Global.contactListenerx.getContact(jid);
        // The in-memory badge and event 4 change only when the badge was above 0. The stored
        // counters are cleared and UPDATE is broadcast every time.
        if (row != null && row.cunt > 0) {
            row.cunt = 0;
            Bundle b = new Bundle();
            b.putString("jid", jid);
            Global.eventListener.sendEvent(4, "", b, null);
        }
        removeUnreadMesage(account, jid);
        activity.sendBroadcast(new Intent("com.eldezo.android.UPDATE"));
    }

    // ---- rooms

    public Hashtable<String, MultiUserChat> getConferencesHash(String account) {
        // Creates and stores an empty table on first use, so callers never get null.
        Hashtable<String, MultiUserChat> h = conferences.get(String.valueOf(account));
        if (h == null) {
            h = new Hashtable<>();
            conferences.put(String.valueOf(account), h);
        }
        return h;
    }

    public Hashtable getJoinedConferences(String account) {
        Hashtable h = joined.get(String.valueOf(account));
        if (h == null) {
            h = new Hashtable();
            joined.put(String.valueOf(account), h);
        }
        return h;
    }

    // Joins in the background with the saved presence; the room then shows in the rooms list.
    public void joinRoom(final String account, final String room, final String nick, final String password) {
        // Nothing happens unless the account is authenticated.
        final XMPPConnection c = getConnection(account);
        if (c == null || !c.isAuthenticated()) {
            return;
        }
        new Thread() {
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MelodyService.this);
                MultiUserChat muc = new MultiUserChat(c, room);
                // The listener is attached before joining, but the joined entry is written only
                // after join returns. Its join and leave checks therefore skip occupants reported
                // while we enter.
                muc.addParticipantStatusListener(new MucParticipantStatusListener(account, room));
                // Registered before the join so getPresence and setChatState treat the JID as a
                // room during the join; it is removed again on failure.
                getConferencesHash(account).put(room, muc);
                DiscussionHistory history = new DiscussionHistory();
                // Zero history stanzas, so the room replays no earlier messages.
                history.setMaxStanzas(0);
                Presence p = new Presence(Presence.Type.available);
                p.setStatus(prefs.getString("currentStatus", ""));
                try {
                    // valueOf is inside the try, so an unknown saved mode aborts the join just
                    // like a join failure.
                    p.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", "available")));
                    // Waits up to 10000 ms for the room to answer.
                    muc.join(nick, password, history, 10000L, p);
                } catch (Exception e) {
                    getConferencesHash(account).remove(room);
                    e.printStackTrace();
                    return;
                }
                getJoinedConferences(account).put(room, new com.eldezo.android.Conference(room, nick, password));
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The rooms list gets an entry only if it has none yet; event 923 is
                        // raised either way.
                        if (Global.contactListenerroom.getContact(room) == null) {
                            Groupx g = new Groupx();
                            g.room = room;
                            g.nick = nick;
                            Global.contactListenerroom.addContact(g);
                        }
                        Bundle b = new Bundle();
                        b.putString("jid", room);
                        Global.eventListener.sendEvent(923, "KJKJ", b, null);
                    }
                });
            }
        }.start();
    }

    public void leaveRoom(String account, String room) {
        // Removed from both tables before leave, so the participant listener's inRoom is already
        // false during the leave. leave runs on its own thread.
        final MultiUserChat muc = getConferencesHash(account).remove(room);
        getJoinedConferences(account).remove(room);
        if (muc != null) {
            new Thread() {
                public void run() {
                    muc.leave();
                }
            }.start();
        }
    }
}

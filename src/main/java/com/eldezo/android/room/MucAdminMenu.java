/*
 * Shows a six-item list for one room occupant and sends the chosen change as a muc#admin IQ set to
 * the room. apply builds one item: for indices 0 to 2 a role keyed by nick, for 3 to 5 an
 * affiliation keyed by the occupant's bare real jid, which is only available when the room reports
 * it. The packet is sent on the calling UI thread, then a worker thread waits for the reply
 * matched by packet ID and toasts success or the error.
 */
package com.eldezo.android.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.eldezo.R;
import com.eldezo.android.nawrs.MelodyService;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.SmackConfiguration;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.XMPPError;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.muc.Occupant;
import other.melody.xmpp.packet.MUCAdmin;

/**
 * Role and affiliation changes for one occupant: the first three set its role (by nick), the
 * last three its affiliation (by real jid). Sent as muc#admin items, like AffiliateAdapter does.
 */
public class MucAdminMenu {
    /**
     * VALUES and LABELS are parallel by index, and the split at index 3 in apply depends on roles
     * coming first in this order.
     */
    private static final String[] VALUES = {"moderator", "participant", "visitor", "member", "admin", "owner"};
    private static final int[] LABELS = {R.string.moderator, R.string.participant, R.string.visitor,
            R.string.member, R.string.admin, R.string.owner};
    private final Activity activity;
    private final MultiUserChat muc;
    private final String nick;

    public MucAdminMenu(Activity activity, MultiUserChat muc, String nick) {
        this.activity = activity;
        this.muc = muc;
        this.nick = nick;
    }

    public void show() {
        String[] items = new String[LABELS.length];
        for (int i = 0; i < items.length; i++) items[i] = activity.getString(LABELS[i]);
        new AlertDialog.Builder(activity).setTitle(nick).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                apply(which);
            }
        }).show();
    }

    private void apply(int which) {
        MUCAdmin.Item item;
        if (which < 3) {
            // Role only, affiliation null: for example which 2 sends role visitor for this nick.
            item = new MUCAdmin.Item(null, VALUES[which]);
            item.setNick(nick);
        } else {
            // The occupant is looked up by its full room jid, the room address followed by / and
            // the nick.
            Occupant o = muc.getOccupant(muc.getRoom() + "/" + nick);
            // Without the occupant's real jid an affiliation cannot be set, so the change stops
            // with a toast and nothing is sent.
            if (o == null || o.getJid() == null) {
                Toast.makeText(activity, R.string.Noinformationavailable, Toast.LENGTH_SHORT).show();
                return;
            }
            // Affiliation only, role null: for example which 5 grants owner to the bare real jid.
            item = new MUCAdmin.Item(VALUES[which], null);
            item.setJid(StringUtils.parseBareAddress(o.getJid()));
        }
        // The connection is checked only after the item is built, so a missing occupant is
        // reported before a missing connection.
        XMPPConnection conn = MelodyService.getInstance().getConnection(MelodyService.accuntsfull);
        if (conn == null || !conn.isConnected()) {
            Toast.makeText(activity, R.string.Noconnectioncurrentlyavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        MUCAdmin iq = new MUCAdmin();
        iq.setTo(muc.getRoom());
        iq.setType(IQ.Type.SET);
        iq.addItem(item);
        // The collector is created before sending, so a fast reply cannot arrive before anything
        // is listening for its packet ID.
        final PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        conn.sendPacket(iq);
        // The server's answer tells whether the change is saved, or why it is refused.
        new Thread() {
            public void run() {
                // nextResult returns null when the reply timeout passes, and that case is reported
                // as a request_timeout error.
                IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
                // cancel removes the collector from the connection so it stops collecting packets
                // after this single reply.
                collector.cancel();
                final XMPPError error = answer == null ? new XMPPError(XMPPError.Condition.request_timeout) : answer.getError();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (error == null) Toast.makeText(activity, R.string.edited, Toast.LENGTH_SHORT).show();
                        else Toast.makeText(activity, error.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }.start();
    }
}

/*
 * Builds and cancels status-bar notifications for chat messages, offline state, room invites,
 * subscription requests and incoming files. Each one goes through show(), which wraps the target
 * intent in a PendingIntent and posts it through manager(), and manager() makes sure the
 * notification channel exists. A chat notification's id is the hash of its jid, so a newer message
 * in the same chat replaces the older one and cancelNotify can find it again. Each other kind has
 * one fixed id, so a new one of that kind replaces the last.
 */
package com.eldezo.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.activity.filetransfer.ReceiveFileActivity;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.talk.MeloDyTalkApp;

import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.filetransfer.FileTransfer;

// Status-bar notifications: one per chat (id = jid hash) plus one each for the fixed kinds below.
public class Notify {
    /**
     * Direct reduces the sender to its bare address before use; Chat keeps the address exactly as
     * given.
     */
    public enum Type { Direct, Chat }

    private static final String CHANNEL = "melody";
    /**
     * Fixed ids: each kind keeps at most one notification, and a new one replaces the last.
     */
    private static final int OFFLINE = 1, INVITE = 2, SUBSCRIPTION = 3, FILE = 4;

    private static NotificationManager manager(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The channel is created on the first call and found by
        // name on every later call.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, c.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        return nm;
    }

    private static void show(Context c, int id, String title, String text, Intent intent, boolean ongoing) {
        // The notification id is also the PendingIntent request code, so each chat gets its own
        // pending intent. FLAG_UPDATE_CURRENT swaps in the new extras when one already exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification n = new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(!ongoing)
                .setOngoing(ongoing)
                .setContentIntent(PendingIntent.getActivity(c, id, intent, flags))
                .build();
        manager(c).notify(id, n);
    }

    private static Context app() {
        return MeloDyTalkApp.getContext();
    }

    public static void messageNotify(String account, String from, Type type, String text, PacketExtension img,
                                     PacketExtension vid, PacketExtension file, PacketExtension audio, Contact contact) {
        // For example, "alice@host/phone" becomes "alice@host", so every resource of one contact
        // shares a notification.
        String jid = type == Type.Direct ? StringUtils.parseBareAddress(from) : from;
        MelodyService service = MelodyService.getInstance();
        if (type == Type.Direct) {
            // The highlight is recorded before the open-chat check, so a direct message marks the
            // chat even when no notification is posted.
            service.addHighlight(account, jid);
        }
        // No notification is posted for the chat the service reports as currently open.
        if (jid.equals(service.getCurrentJid())) {
            return;
        }
        // Only the first non-null attachment counts, in the order image, video, file, audio. Its
        // namespace becomes a prefix, as in "[ns] hello".
        PacketExtension kind = img != null ? img : vid != null ? vid : file != null ? file : audio;
        if (kind != null) {
            text = "[" + kind.getNamespace() + "] " + text;
        }
        // The contact's name is used only when it is non-empty; otherwise the raw sender address
        // is the title.
        String title = contact != null && contact.name != null && contact.name.length() > 0 ? contact.name : from;
        Context c = app();
        Intent intent = new Intent(c, ActivityChatDetails.class).putExtra("jid", jid).putExtra("account", account);
        show(c, jid.hashCode(), title, text, intent, false);
    }

    public static void cancelNotify(Context context, String account, String jid) {
        // The id is recomputed from the jid, so the jid must match the one messageNotify used
        // after its bare-address step.
        manager(context).cancel(jid.hashCode());
    }

    public static void cancelAll(Context context) {
        manager(context).cancelAll();
    }

    public static void offlineNotify(Context context, String text) {
        show(context, OFFLINE, context.getString(R.string.app_name), text, new Intent(context, MainActivity.class), false);
    }

    public static void inviteNotify(String room, String inviter) {
        Context c = app();
        show(c, INVITE, room, inviter, new Intent(c, MainActivity.class), false);
    }

    public static void inviteCancel() {
        manager(app()).cancel(INVITE);
    }

    public static void subscribtionNotify(String jid) {
        Context c = app();
        show(c, SUBSCRIPTION, c.getString(R.string.app_name), jid, new Intent(c, MainActivity.class), false);
    }

    public static void subscribtionCancel() {
        manager(app()).cancel(SUBSCRIPTION);
    }

    public static void incomingFile(String from, String fileName) {
        Context c = app();
        show(c, FILE, c.getString(R.string.AcceptFile), from + ": " + fileName, new Intent(c, ReceiveFileActivity.class), false);
    }

    public static void incomingFileProgress(String fileName, FileTransfer.Status status) {
        Context c = app();
        // Any status other than the four terminal ones counts as busy. While busy, the
        // notification is ongoing and does not clear on tap. Sharing the FILE id lets progress
        // replace the offer from incomingFile.
        boolean busy = status != FileTransfer.Status.complete && status != FileTransfer.Status.error
                && status != FileTransfer.Status.cancelled && status != FileTransfer.Status.refused;
        show(c, FILE, fileName, status.toString(), new Intent(c, ReceiveFileActivity.class), busy);
    }
}

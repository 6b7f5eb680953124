/*
 * Serialises message writes and receipt edits onto the main looper through onMain. Each write
 * keeps three stores in step within one runnable: the service's list, the chats-tab row and the
 * provider. The three public edit entry points share one edit routine that differs only by two
 * flags: exact, which sets the state outright, and event, which says whether to announce the
 * change.
 */
package com.eldezo.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.eldezo.android.Chats.ChatsDetails;
import com.eldezo.android.MemberAdapter.ChatsAdeqter.Contactx;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.talk.Global;
import com.eldezo.android.talk.MeloDyTalkApp;
import com.eldezo.android.xl.CommonTime;

import java.io.File;
import java.util.List;

import other.melody.ejabberd.util.StringUtils;

/**
 * The message log: every message goes to the provider table, to the service's in-memory chat
 * (once that chat has been loaded) and to the chats tab row; then event 4 {jid} tells the screens.
 * All of it runs on the main thread, in call order, so an edit never overtakes its message.
 */
public class MessageLog {
    /**
     * Bound to the main looper, so work posted from other threads runs there in post order.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void writeMessageNew(final ChatsDetails m) {
        onMain(new Runnable() {
            public void run() {
                MelodyService s = MelodyService.getInstance();
                String jid = m.getFriend().jid;
                boolean open = jid.equals(s.getCurrentJid());
                // Own messages and status lines are never counted as incoming.
                boolean incoming = !m.isFromMe() && !m.getType().contains("status");
                List<ChatsDetails> list = s.getMessageListNew(MelodyService.accuntsfull, jid);
                // An empty list that is not on screen is treated as not yet loaded and left empty.
                if (open || !list.isEmpty()) {
                    list.add(m);
                    s.setMessageListNew(MelodyService.accuntsfull, jid, list);
                }
                Contactx row = chatRow(jid);
                row.msg = m.getContent();
                row.timestamp = new CommonTime(System.currentTimeMillis());
                // The unread count rises only for incoming messages while that chat is not on
                // screen.
                if (incoming && !open) row.cunt++;
                ContentValues v = new ContentValues();
                v.put("jid", jid);
                v.put("id", m.getId());
                v.put("type", m.getType());
                v.put("body", m.getContent());
                v.put("stamp", m.getDate());
                // Stored by enum name, which is what edit's IN filter compares against.
                v.put("received", m.getReceived().name());
                // Booleans are stored as the strings "true" or "false".
                v.put("me", String.valueOf(m.isFromMe()));
                v.put("ismuc", String.valueOf(m.IsMUC()));
                v.put("progres", m.getProg());
                v.put("uri", m.getUri());
                v.put("nick", m.getNick());
                // The row's unread count is saved with each message.
                v.put("cot", row.cunt);
                Context c = MeloDyTalkApp.getContext();
                try {
                    // A failed insert is only logged; the event and broadcast below still go out.
                    c.getContentResolver().insert(MelodyProvider.CONTENT_URI, v);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                changed(jid, m);
                // The broadcast fires for every incoming message, even when its chat is open.
                if (incoming) c.sendBroadcast(new Intent("com.eldezo.android.NEW_MESSAGE"));
            }
        });
    }

    // Delivery and read receipts; a state never goes back (read stays read).
    public static void editMessageNew(String jid, String id, ChatsDetails.Reciv r) {
        edit(jid, id, r, -1, null, false, true);
    }

    // Like editMessageNew but without the event: the chat screen calls it while it handles one.
    public static void editMessageRed(String jid, String id, ChatsDetails.Reciv r) {
        edit(jid, id, r, -1, null, false, false);
    }

    // File messages and failed sends: the state is set as given, a negative progress or a null
    // uri keeps the stored one.
    public static void editMessageNewFile(String jid, String id, ChatsDetails.Reciv r, int prog, String uri) {
        edit(jid, id, r, prog, uri, true, true);
    }

    private static void edit(final String jid, final String id, final ChatsDetails.Reciv r, final int prog,
                             final String uri, final boolean exact, final boolean event) {
        onMain(new Runnable() {
            public void run() {
                List<ChatsDetails> list = MelodyService.getInstance().getMessageListNew(MelodyService.accuntsfull, jid);
                ChatsDetails hit = null;
                // The loop does not stop at a match: every entry with this id is updated, and hit
                // ends as the last one.
                for (ChatsDetails m : list) {
                    if (id.equals(m.getId())) {
                        hit = m;
                        // Without exact, a lower state never overwrites a higher one, e.g. a
                        // stored red stays red when stlam arrives, since 2 is not above 3.
                        if (exact || r.ordinal() > m.getReceived().ordinal()) m.setReceived(r);
                        if (prog >= 0) m.setProg(prog);
                        if (uri != null) m.setUri(uri);
                    }
                }
                ContentValues v = new ContentValues();
                v.put("received", r.name());
                if (prog >= 0) v.put("progres", prog);
                if (uri != null) v.put("uri", uri);
                String where = "jid = ? AND id = ?";
                // The provider follows the same rule through its where clause: only rows whose
                // state sorts below the new one are updated.
                if (!exact) {
                    StringBuilder lower = new StringBuilder();
                    for (ChatsDetails.Reciv x : ChatsDetails.Reciv.values()) {
                        // e.g. stlam builds "'none','send'", so only rows still at those states
                        // are updated.
                        if (x.ordinal() < r.ordinal()) lower.append(lower.length() > 0 ? "," : "").append('\'').append(x.name()).append('\'');
                    }
                    // For none no state is lower, so the provider update and the event are both
                    // skipped.
                    if (lower.length() == 0) return;
                    where += " AND received IN (" + lower + ")";
                }
                try {
                    MeloDyTalkApp.getContext().getContentResolver().update(MelodyProvider.CONTENT_URI, v, where, new String[]{jid, id});
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // hit is null when the chat was never loaded; the event is then sent without
                // details.
                if (event) changed(jid, hit);
            }
        });
    }

    // The chats tab row of a jid, created like ChatsNewx's refresh does.
    private static Contactx chatRow(String jid) {
        Contactx row = Global.contactListenerx.getContact(jid);
        if (row != null) return row;
        row = new Contactx();
        row.jid = jid;
        // A conference jid without a resource is the room itself. With a resource it is a chat
        // with one occupant, named by that resource.
        if (jid.contains("conference") && StringUtils.parseResource(jid).length() == 0) {
            row.type = Contactx.Type.room;
            row.name = StringUtils.parseName(jid);
            // The avatar is looked up under the jid as given, and is set only if the file already
            // exists.
            String avatar = Constants.PATH + "/" + jid;
            if (new File(avatar).exists()) row.avatarHash = avatar;
        } else if (jid.contains("conference")) {
            row.type = Contactx.Type.chatroom;
            row.name = StringUtils.parseResource(jid);
        } else {
            row.name = jid;
        }
        // The new row joins the shared list, so later calls for this jid find and reuse it.
        Global.contactListenerx.addContact(row);
        return row;
    }

    private static void changed(String jid, ChatsDetails m) {
        Bundle b = new Bundle();
        b.putString("jid", jid);
        Global.eventListener.sendEvent(4, "MESSAGE", b, m);
    }

    private static void onMain(Runnable r) {
        // On the main thread the work runs at once; from any other thread it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }
}

/*
 * Lazily fills the on-disk avatar cache from contacts' vCards over the account's XMPP connection.
 * Each fetch runs on its own thread. The static requested set, shared by all callers, allows a
 * name one network attempt per process, and the ImageView's tag ties a finished download to the
 * view that asked for it.
 */
package com.eldezo.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.eldezo.android.mymenu.CircleTransform;
import com.eldezo.android.nawrs.MelodyService;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import other.melody.ejabberd.XMPPConnection;
import other.melody.xmpp.packet.VCard;

public class Avatars {
    private static final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Construction only creates the avatar directory; loading is static and needs no instance.
     */
    public Avatars(Context context) {
        if (Constants.PATH != null) new File(Constants.PATH).mkdirs();
    }

    /**
     * Fetches the vCard photo of a contact once per run when no cached file exists, saves it as
     * Constants.PATH/<name> and shows it in the view if the view still shows that contact.
     */
    public static void loadAvataraMember(final Context context, final String name, final ImageView image) {
        final File file = new File(Constants.PATH + "/" + name);
        // The tag is set before any early return, so a view reused for another contact no longer
        // matches, and a late download for the old name is not drawn into it.
        image.setTag(name);
        if (file.exists()) return;
        final MelodyService service = MelodyService.getInstance();
        final XMPPConnection conn = service.getConnection(MelodyService.accuntsfull);
        // When offline, the name is not marked, so a later call can still try. Once add succeeds,
        // a failed fetch or an empty photo is not retried until the process restarts.
        if (conn == null || !conn.isAuthenticated() || !requested.add(name)) return;
        new Thread() {
            public void run() {
                try {
                    VCard card = new VCard();
                    // Cache file names hold '/' as '%', so the real jid is restored before the
                    // vCard request.
                    card.load(conn, name.replace("%", "/"));
                    byte[] bytes = card.getAvatar();
                    if (bytes == null || bytes.length == 0) return;
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(bytes);
                    out.close();
                    // Picasso and the view are used on the main thread, hence the post from the
                    // worker.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (name.equals(image.getTag())) {
                                Picasso.with(context).load(file).resize(100, 100)
                                        .transform(new CircleTransform()).into(image);
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }.start();
    }
}

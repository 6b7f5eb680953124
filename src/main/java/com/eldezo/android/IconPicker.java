/*
 * Turns presence states and two fixed icons into small bitmaps, drawn once per drawable and cached
 * per instance. getIconByPresence maps the presence mode to a drawable id, and every public method
 * ends in the shared synchronized bitmap helper, which owns the cache.
 */
package com.eldezo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.eldezo.R;

import other.melody.ejabberd.packet.Presence;

public class IconPicker {
    private final Context context;
    private final SparseArray<Bitmap> cache = new SparseArray<>();

    public IconPicker(Context context) {
        // Only the application context is kept, so a long-lived picker does not hold an activity.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public Bitmap getIconByPresence(Presence presence) {
        int res = R.drawable.presence_offline;
        // A null presence, or any type other than available, shows the offline icon.
        if (presence != null && presence.getType() == Presence.Type.available) {
            Presence.Mode mode = presence.getMode();
            if (mode == Presence.Mode.away) res = R.drawable.presence_away;
            else if (mode == Presence.Mode.xa) res = R.drawable.ic_status_xa_18dp;
            else if (mode == Presence.Mode.dnd) res = R.drawable.presence_busy;
            else if (mode == Presence.Mode.chat) res = R.drawable.ic_status_chat_18dp;
            else res = R.drawable.presence_online;
        }
        return bitmap(res);
    }

    public Bitmap getMsgBitmap() {
        return bitmap(R.drawable.icon_msg);
    }

    public Bitmap getMucBitmap() {
        return bitmap(R.drawable.avatar_group);
    }

    // Draws any drawable (bitmap, vector or XML) into a 24dp square bitmap.
    private synchronized Bitmap bitmap(int res) {
        Bitmap b = cache.get(res);
        if (b == null) {
            // 24dp in pixels, e.g. density 2.0 gives 48px.
            int size = (int) (24 * context.getResources().getDisplayMetrics().density);
            b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Drawable d = ContextCompat.getDrawable(context, res);
            // A missing drawable leaves a transparent bitmap, which is still cached.
            if (d != null) {
                d.setBounds(0, 0, size, size);
                d.draw(new Canvas(b));
            }
            cache.put(res, b);
        }
        return b;
    }
}

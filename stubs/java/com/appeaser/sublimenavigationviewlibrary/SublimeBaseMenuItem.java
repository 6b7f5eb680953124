// Stand-in for SublimeNavigationView's menu item: one entry of the design NavigationView's menu; the hint is a badge at its end.
package com.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.view.MenuItem;
import android.widget.TextView;

public class SublimeBaseMenuItem {

    private final int itemId;
    private final MenuItem item;
    private final Context context;
    boolean visible;
    CharSequence title;
    CharSequence hint;

    SublimeBaseMenuItem(int itemId, boolean visible, CharSequence title, CharSequence hint, MenuItem item, Context context) {
        this.itemId = itemId;
        this.visible = visible;
        this.title = title;
        this.hint = hint;
        this.item = item;
        this.context = context;
    }

    public int getItemId() {
        return itemId;
    }

    public SublimeBaseMenuItem setVisible(boolean visible) {
        this.visible = visible;
        if (item != null) {
            item.setVisible(visible);
        }
        return this;
    }

    public SublimeBaseMenuItem setTitle(CharSequence title) {
        this.title = title;
        if (item != null) {
            item.setTitle(title);
        }
        return this;
    }

    public SublimeBaseMenuItem setHint(CharSequence hint) {
        this.hint = hint;
        if (item != null) {
            TextView badge = (TextView) item.getActionView();
            if (badge == null) {
                badge = new TextView(context);
                item.setActionView(badge);
            }
            badge.setText(hint);
        }
        return this;
    }
}

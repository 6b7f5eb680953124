// Stand-in for SublimeNavigationView's menu: the entries of the design NavigationView's menu, found by id; parcels their state.
package com.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class SublimeMenu implements Parcelable {

    private final List<SublimeBaseMenuItem> items = new ArrayList<>();

    SublimeMenu(Menu menu, Context context) {
        add(menu, context);
    }

    private SublimeMenu(Parcel in) {
        for (int n = in.readInt(); n > 0; n--) {
            items.add(new SublimeBaseMenuItem(in.readInt(), in.readInt() != 0,
                    TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in),
                    TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in), null, null));
        }
    }

    private void add(Menu menu, Context context) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            items.add(new SublimeBaseMenuItem(item.getItemId(), item.isVisible(), item.getTitle(), null, item, context));
            if (item.hasSubMenu()) {
                add(item.getSubMenu(), context);
            }
        }
    }

    public SublimeBaseMenuItem getMenuItem(int itemId) {
        for (SublimeBaseMenuItem item : items) {
            if (item.getItemId() == itemId) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (SublimeBaseMenuItem item : items) {
            out.writeInt(item.getItemId());
            out.writeInt(item.visible ? 1 : 0);
            TextUtils.writeToParcel(item.title, out, flags);
            TextUtils.writeToParcel(item.hint, out, flags);
        }
    }

    public static final Creator<SublimeMenu> CREATOR = new Creator<SublimeMenu>() {
        @Override
        public SublimeMenu createFromParcel(Parcel in) {
            return new SublimeMenu(in);
        }

        @Override
        public SublimeMenu[] newArray(int size) {
            return new SublimeMenu[size];
        }
    };
}

package com.eldezo.android;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.eldezo.R;

public class ClientIcons {
    // The node is the contact's entity-caps node; this app's own client gets the launcher icon.
    public static void loadClientIcon(Context context, ImageView view, String node) {
        if (node == null || node.length() == 0) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setContentDescription(node);
        view.setImageResource(node.toLowerCase().contains("eldezo")
                ? R.mipmap.ic_launcher : android.R.drawable.sym_def_app_icon);
    }
}

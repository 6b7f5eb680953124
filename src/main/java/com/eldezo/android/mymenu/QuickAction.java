/*
 * Builds a popup menu in code: a LinearLayout with a rounded dark background, shown through a
 * focusable PopupWindow below an anchor view. Each added ActionItem becomes a text row. Its click
 * dismisses the popup and then reports the row's position and action id to the listener. items and
 * the container's children share the same index order, because both only grow by appending.
 */
package com.eldezo.android.mymenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Popup menu of ActionItems next to an anchor view; orientation is LinearLayout's (0 horizontal, 1 vertical). */
public class QuickAction {
    private final Context context;
    private final LinearLayout container;
    private final PopupWindow popup;
    /**
     * Indexed by the position given to the listener; never reordered or shrunk.
     */
    private final List<ActionItem> items = new ArrayList<>();
    /**
     * May stay null; clicks then only dismiss the popup.
     */
    private OnActionItemClickListener listener;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public QuickAction(Context context) {
        this(context, LinearLayout.VERTICAL);
    }

    public QuickAction(Context context, int orientation) {
        this.context = context;
        container = new LinearLayout(context);
        container.setOrientation(orientation);
        GradientDrawable bg = new GradientDrawable();
        // ARGB: mostly opaque dark grey.
        bg.setColor(0xF0303030);
        bg.setCornerRadius(dp(6));
        container.setBackground(bg);
        // Focusable, so a touch outside or the back key dismisses the popup.
        popup = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background drawable lets the rounded container show through. On older
        // platforms a PopupWindow needs a background for outside touches to dismiss it.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
    }

    private int dp(int value) {
        // Density scaling truncated to int. At density 2.0, dp(6) is 12 px; at 1.5, dp(10) is 15
        // px.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    public void addActionItem(ActionItem item) {
        // Read before add, so pos equals the new item's index: the first item gets 0.
        final int pos = items.size();
        items.add(item);
        TextView tv = new TextView(context);
        tv.setText(item.getTitle());
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(16), dp(10), dp(16), dp(10));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the callback, so the listener may show another popup.
                popup.dismiss();
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, pos, items.get(pos).getActionId());
                }
            }
        });
        container.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public ActionItem getActionItem(int pos) {
        return items.get(pos);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // Shown below the anchor, or placed by the system where it fits.
        popup.showAsDropDown(anchor);
    }
}

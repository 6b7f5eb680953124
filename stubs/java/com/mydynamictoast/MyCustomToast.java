// Stand-in for MyDynamicToast's MyCustomToast: an android.widget.Toast with its own text, icon, colours and font.
package com.mydynamictoast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class MyCustomToast extends Toast {

    private final Context context;
    private final TextView message;
    private final GradientDrawable shape = new GradientDrawable();

    public MyCustomToast(Context context) {
        super(context);
        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        message = new TextView(context);
        message.setGravity(Gravity.CENTER_VERTICAL);
        message.setTextColor(Color.WHITE);
        message.setCompoundDrawablePadding((int) (8 * density));
        message.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
        shape.setColor(Color.DKGRAY);
        shape.setCornerRadius(20 * density);
        message.setBackground(shape);
        setView(message);
    }

    void setCustomMessageBackgroundColor(int color) {
        shape.setColor(color);
    }

    public void setCustomMessageText(String text) {
        message.setText(text);
    }

    public void setCustomMessageTextSize(float sp) {
        message.setTextSize(sp);
    }

    public void setCustomMessageTextColor(int color) {
        message.setTextColor(color);
    }

    public void setCustomMessageIcon(int iconResource, String position) {
        Drawable icon = ContextCompat.getDrawable(context, iconResource);
        message.setCompoundDrawablesWithIntrinsicBounds("left".equals(position) ? icon : null,
                "top".equals(position) ? icon : null, "right".equals(position) ? icon : null,
                "bottom".equals(position) ? icon : null);
    }

    public void setCustomMessageIconColor(int color) {
        for (Drawable icon : message.getCompoundDrawables()) {
            if (icon != null) {
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public void setCustomMessageBackgroundDrawable(int drawableResource) {
        message.setBackgroundResource(drawableResource);
    }

    public void setCustomMessageDuration(int duration) {
        setDuration(duration);
    }

    // Throws when the font is not among the app's assets.
    public void setCustomMessageTypeface(String assetPath) {
        message.setTypeface(Typeface.createFromAsset(context.getAssets(), assetPath));
    }
}

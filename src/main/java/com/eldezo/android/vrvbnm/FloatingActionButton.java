/*
 * Round action button created by the nested Builder, which sizes it to 56 dp and adds it to the
 * activity's content frame at the bottom right, with margins given in dp. The button paints an
 * oval background in a settable colour and draws its icon centred on top, at no more than half the
 * button's size. The hidden flag tracks the state that was last asked for, so hide and show only
 * animate when the state actually changes.
 */
package com.eldezo.android.vrvbnm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

// Round action button that the Builder puts in the activity's content frame.
public class FloatingActionButton extends android.view.View {
    /**
     * The oval used as the background; setFloatingActionButtonColor changes its fill.
     */
    private final GradientDrawable circle = new GradientDrawable();
    private Drawable icon;
    private boolean hidden;

    public FloatingActionButton(Context context) {
        super(context);
        circle.setShape(GradientDrawable.OVAL);
        setBackground(circle);
        setClickable(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // Six dp of elevation, converted to pixels; the call is guarded because setElevation
            // exists only from API 21.
            setElevation(6 * getResources().getDisplayMetrics().density);
        }
    }

    public void setFloatingActionButtonColor(int color) {
        circle.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (icon != null) {
            // The icon's intrinsic size is used when it is positive, otherwise half the view;
            // either way it is capped at half. Example: on a 147 px button a 48 px icon keeps w =
            // 48 and is placed at l = (147 - 48) / 2 = 49.
            int w = Math.min(icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : getWidth() / 2, getWidth() / 2);
            int h = Math.min(icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : getHeight() / 2, getHeight() / 2);
            int l = (getWidth() - w) / 2;
            int t = (getHeight() - h) / 2;
            icon.setBounds(l, t, l + w, t + h);
            icon.draw(canvas);
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public void hideFloatingActionButton() {
        if (!hidden) {
            // The flag is set before the 200 ms shrink starts, so isHidden reports the new state
            // at once.
            hidden = true;
            animate().scaleX(0f).scaleY(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked again when the animation ends; if show ran during the
                    // shrink, the view stays visible instead of being hidden.
                    if (hidden) {
                        setVisibility(INVISIBLE);
                    }
                }
            });
        }
    }

    public void showFloatingActionButton() {
        if (hidden) {
            hidden = false;
            // The view is made visible before it scales back up, so the growth can be seen.
            setVisibility(VISIBLE);
            animate().scaleX(1f).scaleY(1f).setDuration(200);
        }
    }

    public static class Builder {
        private final Activity activity;
        private Drawable drawable;
        private int left, top, right, bottom;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder withDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder withMargins(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            return this;
        }

        /**
         * Converts the dp sizes to pixels with the screen density; for example, density 2 gives a
         * 112 px square and doubles each margin.
         */
        public FloatingActionButton create() {
            float d = activity.getResources().getDisplayMetrics().density;
            FloatingActionButton button = new FloatingActionButton(activity);
            // The icon is assigned directly here; the button has no setter for it.
            button.icon = drawable;
            int size = (int) (56 * d);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT);
            params.setMargins((int) (left * d), (int) (top * d), (int) (right * d), (int) (bottom * d));
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(button, params);
            return button;
        }
    }
}

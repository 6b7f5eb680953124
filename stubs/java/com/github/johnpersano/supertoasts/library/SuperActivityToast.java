// Stand-in for SuperToasts' SuperActivityToast: a bar at the bottom of the activity's content, with a button or a spinner.
package com.github.johnpersano.supertoasts.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class SuperActivityToast extends SuperToast {

    public interface OnButtonClickListener {
        void onClick(View view, int token);
    }

    private int buttonIcon;
    private String buttonText;
    private int progressColor = Color.WHITE;
    private int token;
    private OnButtonClickListener listener;
    private View bar;
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private SuperActivityToast(Context context, Style style) {
        super(context, style);
    }

    public static SuperActivityToast create(Context context, Style style, int type) {
        style.type = type;
        return new SuperActivityToast(context, style);
    }

    // The bars are views of the activity and go with it, so there is nothing to keep.
    public static void onSaveState(Bundle outState) {
    }

    public SuperActivityToast setButtonIconResource(int iconResource) {
        buttonIcon = iconResource;
        return this;
    }

    public SuperActivityToast setButtonText(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    public SuperActivityToast setProgressBarColor(int color) {
        progressColor = color;
        return this;
    }

    public SuperActivityToast setOnButtonClickListener(String tag, int token, OnButtonClickListener listener) {
        this.token = token;
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        if (!(context instanceof Activity)) {
            super.show();
            return;
        }
        dismiss();
        LinearLayout row = makeView();
        LinearLayout.LayoutParams side = new LinearLayout.LayoutParams(dp(24), dp(24));
        if (style.type == Style.TYPE_BUTTON) {
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
            button.setText(buttonText);
            button.setTextColor(Color.WHITE);
            button.setCompoundDrawablesWithIntrinsicBounds(buttonIcon, 0, 0, 0);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(view, token);
                    }
                    dismiss();
                }
            });
            row.addView(button);
        } else if (style.type == Style.TYPE_PROGRESS_CIRCLE || style.type == Style.TYPE_PROGRESS_BAR) {
            ProgressBar progress = style.type == Style.TYPE_PROGRESS_BAR
                    ? new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal) : new ProgressBar(context);
            progress.setIndeterminate(true);
            progress.setIndeterminateTintList(ColorStateList.valueOf(progressColor));
            if (style.type == Style.TYPE_PROGRESS_BAR) {
                side.width = dp(64);
            }
            side.leftMargin = dp(12);
            row.addView(progress, side);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        params.setMargins(dp(8), 0, dp(8), dp(8));
        ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        content.addView(row, params);
        bar = row;
        animateIn(row);
        row.postDelayed(hide, style.duration);
    }

    @Override
    public void dismiss() {
        if (bar != null) {
            bar.removeCallbacks(hide);
            if (bar.getParent() instanceof ViewGroup) {
                ((ViewGroup) bar.getParent()).removeView(bar);
            }
            bar = null;
        }
        super.dismiss();
    }
}

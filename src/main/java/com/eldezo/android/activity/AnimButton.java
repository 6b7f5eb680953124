/*
 * Keeps a two-state image button that swaps its icon with a shrink-and-grow animation when the
 * state changes.
 */
package com.eldezo.android.activity;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/** Send button: state 1 shows the microphone (empty input), state 2 the send arrow, swapped with a scale animation. */
public class AnimButton extends AppCompatImageView {
    private int state;

    public AnimButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = 1;
        setImageResource(android.R.drawable.ic_btn_speak_now);
    }

    public void goToState(final int newState) {
        // Asking for the current state does nothing, so repeated calls during typing don't restart
        // the animation.
        if (newState == state) {
            return;
        }
        // The state is set before the animation starts, and the end action reads the field. The
        // icon shown therefore always matches the latest request.
        state = newState;
        // Any scale animation still running is stopped before the new one starts.
        animate().cancel();
        animate().scaleX(0f).scaleY(0f).setDuration(100).withEndAction(new Runnable() {
            @Override
            public void run() {
                setImageResource(state == 1 ? android.R.drawable.ic_btn_speak_now : android.R.drawable.ic_menu_send);
                animate().scaleX(1f).scaleY(1f).setDuration(100);
            }
        });
    }
}

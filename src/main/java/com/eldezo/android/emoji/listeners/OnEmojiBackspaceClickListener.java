package com.eldezo.android.emoji.listeners;

import android.view.View;

/**
 * Callback for a click on the emoji keyboard's backspace view.
 */
public interface OnEmojiBackspaceClickListener {
    void onEmojiBackspaceClicked(View v);
}

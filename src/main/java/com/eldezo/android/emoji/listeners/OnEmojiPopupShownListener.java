package com.eldezo.android.emoji.listeners;

/**
 * Callback run after the emoji popup has been shown.
 */
public interface OnEmojiPopupShownListener {
    void onEmojiPopupShown();
}

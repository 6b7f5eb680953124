package com.eldezo.android.emoji.listeners;

/**
 * Callback run after the emoji popup has been dismissed.
 */
public interface OnEmojiPopupDismissListener {
    void onEmojiPopupDismiss();
}

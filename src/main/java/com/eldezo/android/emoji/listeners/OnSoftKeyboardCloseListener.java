package com.eldezo.android.emoji.listeners;

/**
 * Callback run when the soft keyboard is detected as closed.
 */
public interface OnSoftKeyboardCloseListener {
    void onKeyboardClose();
}

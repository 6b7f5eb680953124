package com.eldezo.android.emoji.listeners;

/**
 * Callback run when the soft keyboard opens, with its height.
 */
public interface OnSoftKeyboardOpenListener {
    void onKeyboardOpen(int keyBoardHeight);
}

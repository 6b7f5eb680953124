package com.eldezo.android.emoji.listeners;

import com.eldezo.android.emoji.emoji.Emoji;

/**
 * Callback that receives the emoji the user clicked.
 */
public interface OnEmojiClickedListener {
    void onEmojiClicked(Emoji emoji);
}

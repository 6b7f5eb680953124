/*
 * Extends the edit text with two steps for the emoji panel: one puts an emoji's text in place of
 * the selection, and one sends a delete key press.
 */
package com.eldezo.android.emoji;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.eldezo.android.emoji.emoji.Emoji;

public class EmojiEditText extends AppCompatEditText {

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void input(Emoji emoji) {
        Editable text = getText();
        // With no cursor the selection is -1, so it is raised to 0 and the emoji goes at the
        // start.
        int start = Math.max(getSelectionStart(), 0);
        int end = Math.max(getSelectionEnd(), 0);
        // The selection can run backwards, so min and max order the two ends. Any selected text is
        // replaced.
        text.replace(Math.min(start, end), Math.max(start, end), emoji.getUnicode());
    }

    public void backspace() {
        // A down-then-up delete key pair runs the view's own key handling, so the same text is
        // removed as with a hardware backspace.
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }
}

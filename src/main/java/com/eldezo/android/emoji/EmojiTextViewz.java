package com.eldezo.android.emoji;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

// Message text view; emoji are drawn by the system font and smileys by Smiles' ImageSpans.
public class EmojiTextViewz extends AppCompatTextView {

    public EmojiTextViewz(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

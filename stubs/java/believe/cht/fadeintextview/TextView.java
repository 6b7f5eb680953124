// Stand-in for FadeInTextView: a TextView whose new text fades in letter by letter.
package believe.cht.fadeintextview;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

public class TextView extends AppCompatTextView {

    private static final long LETTER_MS = 40;

    private CharSequence full;
    private BufferType bufferType;
    private int shown;
    private Runnable reveal;

    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        reveal = new Runnable() {
            @Override
            public void run() {
                shown++;
                showLetters();
                if (shown < full.length()) {
                    postDelayed(this, LETTER_MS);
                }
            }
        };
    }

    // The whole text is laid out at once; letters not yet shown are transparent.
    private void showLetters() {
        SpannableString letters = new SpannableString(full);
        if (shown < full.length()) {
            letters.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), shown, full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        super.setText(letters, bufferType);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (reveal == null || TextUtils.isEmpty(text)) {
            // Still in the constructor, or nothing to fade in.
            if (reveal != null) {
                removeCallbacks(reveal);
                full = null;
            }
            super.setText(text, type);
            return;
        }
        if (full != null && TextUtils.equals(full.toString(), text.toString())) {
            // The same text again (or TextView re-setting its own): the fade goes on.
            bufferType = type;
            showLetters();
            return;
        }
        removeCallbacks(reveal);
        full = text;
        bufferType = type;
        shown = 0;
        showLetters();
        postDelayed(reveal, LETTER_MS);
    }
}

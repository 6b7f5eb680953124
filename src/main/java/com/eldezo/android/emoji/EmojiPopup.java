/*
 * Shows a fixed set of emoji and a backspace button in a popup the height of the soft keyboard,
 * and writes the picks into the EmojiEditText. A layout listener on the root view tracks whether
 * the keyboard is open and how tall it is. toggle() uses that state to cover the keyboard, or,
 * when the keyboard is closed, to pad the root by the same height and show the popup below.
 * Dismissing restores the saved padding. The Builder holds optional listeners that are read each
 * time an event fires.
 */
package com.eldezo.android.emoji;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.eldezo.android.emoji.emoji.Emoji;
import com.eldezo.android.emoji.listeners.OnEmojiBackspaceClickListener;
import com.eldezo.android.emoji.listeners.OnEmojiClickedListener;
import com.eldezo.android.emoji.listeners.OnEmojiPopupDismissListener;
import com.eldezo.android.emoji.listeners.OnEmojiPopupShownListener;
import com.eldezo.android.emoji.listeners.OnSoftKeyboardCloseListener;
import com.eldezo.android.emoji.listeners.OnSoftKeyboardOpenListener;

/**
 * Emoji panel shown in the keyboard's place: over the soft keyboard when it is open, otherwise at the
 * bottom of the window with the root view padded so the input stays visible.
 */
public final class EmojiPopup {
    /**
     * Code points in grid order; each becomes one Emoji and one grid cell.
     */
    private static final int[] CODES = {
            0x1F600, 0x1F601, 0x1F602, 0x1F923, 0x1F603, 0x1F605, 0x1F609, 0x1F60A, 0x1F60B, 0x1F60E,
            0x1F60D, 0x1F618, 0x1F642, 0x1F917, 0x1F914, 0x1F610, 0x1F644, 0x1F60F, 0x1F62E, 0x1F634,
            0x1F61C, 0x1F612, 0x1F614, 0x1F622, 0x1F62D, 0x1F621, 0x1F631, 0x1F633, 0x1F44D, 0x1F44E,
            0x1F44F, 0x1F64F, 0x1F44B, 0x1F4AA, 0x2764, 0x1F494, 0x1F339, 0x1F381, 0x1F389, 0x1F525};

    private final Builder builder;
    private final View rootView;
    private final EmojiEditText editText;
    private final PopupWindow popupWindow;
    private final float density;
    /**
     * Changes only in checkKeyboard, when the hidden height crosses the 100dp threshold.
     */
    private boolean keyboardOpen;
    /**
     * Starts at 250dp and takes the last measured keyboard height, so the popup matches the real
     * keyboard once it has been seen.
     */
    private int keyboardHeight;
    /**
     * The root's original bottom padding, saved while the popup is shown without the keyboard; -1
     * means the root is not padded.
     */
    private int paddingBottom = -1;

    private EmojiPopup(Builder builder, EmojiEditText editText) {
        this.builder = builder;
        this.rootView = builder.rootView;
        this.editText = editText;
        Context context = rootView.getContext();
        density = context.getResources().getDisplayMetrics().density;
        keyboardHeight = dp(250);

        final Emoji[] emojis = new Emoji[CODES.length];
        for (int i = 0; i < CODES.length; i++) {
            emojis[i] = new Emoji(CODES[i]);
        }
        GridView grid = new GridView(context);
        // AUTO_FIT fits as many 48dp columns as the width allows.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(48));
        grid.setAdapter(new ArrayAdapter<Emoji>(context, 0, emojis) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused, and every property is set again, because any cell may
                // be rebound.
                TextView tv = convertView != null ? (TextView) convertView : new TextView(getContext());
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                tv.setPadding(0, dp(6), 0, dp(6));
                tv.setText(getItem(position).getUnicode());
                return tv;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The edit text is changed before the listener is told, so the listener sees the
                // new text.
                EmojiPopup.this.editText.input(emojis[position]);
                if (EmojiPopup.this.builder.clicked != null) {
                    EmojiPopup.this.builder.clicked.onEmojiClicked(emojis[position]);
                }
            }
        });

        ImageView backspace = new ImageView(context);
        backspace.setImageResource(android.R.drawable.ic_input_delete);
        backspace.setScaleType(ImageView.ScaleType.CENTER);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmojiPopup.this.editText.backspace();
                if (EmojiPopup.this.builder.backspace != null) {
                    EmojiPopup.this.builder.backspace.onEmojiBackspaceClicked(v);
                }
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xffeceff1);
        // Zero height with weight 1 lets the grid fill the space above the fixed 44dp backspace
        // row.
        content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(64), dp(44));
        lp.gravity = Gravity.END;
        content.addView(backspace, lp);

        // The popup is not focusable, so the edit text keeps input focus while it shows.
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight, false);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Padding is restored only if toggle saved it, and the reset to -1 stops a second
                // dismiss from applying it again.
                if (paddingBottom >= 0) {
                    rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), paddingBottom);
                    paddingBottom = -1;
                }
                if (EmojiPopup.this.builder.dismissed != null) {
                    EmojiPopup.this.builder.dismissed.onEmojiPopupDismiss();
                }
            }
        });
        // Runs on every layout pass of the root, which is how keyboard open and close are seen.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboard();
            }
        });
        // The popup is dismissed when the root leaves its window, which also restores the padding.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                dismiss();
            }
        });
    }

    /**
     * Truncates toward zero; for example, 48dp at density 2.625 gives 126px.
     */
    private int dp(int value) {
        return (int) (value * density);
    }

    private void checkKeyboard() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // The part of the root hidden below the visible frame. For example, a root 1920px tall
        // with its visible bottom at 1100 gives 820.
        int height = rootView.getRootView().getHeight() - r.bottom;
        // Heights at or below 100dp count as closed, so small gaps such as a navigation bar are
        // not taken for a keyboard. The flag makes each listener fire only on a change.
        if (height > dp(100) && !keyboardOpen) {
            keyboardOpen = true;
            keyboardHeight = height;
            // If the keyboard opens while the popup is showing with padding, it is dismissed and
            // the padding restored, so the layout doesn't carry both heights.
            if (paddingBottom >= 0) {
                dismiss();
            }
            if (builder.keyboardOpen != null) {
                builder.keyboardOpen.onKeyboardOpen(height);
            }
        } else if (height <= dp(100) && keyboardOpen) {
            keyboardOpen = false;
            if (builder.keyboardClose != null) {
                builder.keyboardClose.onKeyboardClose();
            }
        }
    }

    public void toggle() {
        if (popupWindow.isShowing()) {
            dismiss();
            return;
        }
        // With the keyboard closed, the root is padded by the keyboard height so the input sits
        // above the popup. With it open, the popup covers the keyboard's area and no padding is
        // added.
        if (!keyboardOpen) {
            paddingBottom = rootView.getPaddingBottom();
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), paddingBottom + keyboardHeight);
        }
        // The height is set again because keyboardHeight may have been measured since
        // construction.
        popupWindow.setHeight(keyboardHeight);
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        if (builder.shown != null) {
            builder.shown.onEmojiPopupShown();
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Collects the root view and any of six listeners, and each listener may be left null. The
     * popup keeps this builder and reads its listeners when events fire, so a listener set after
     * build() is still used.
     */
    public static final class Builder {
        private final View rootView;
        private OnEmojiBackspaceClickListener backspace;
        private OnEmojiClickedListener clicked;
        private OnEmojiPopupShownListener shown;
        private OnEmojiPopupDismissListener dismissed;
        private OnSoftKeyboardOpenListener keyboardOpen;
        private OnSoftKeyboardCloseListener keyboardClose;

        private Builder(View rootView) {
            this.rootView = rootView;
        }

        public static Builder fromRootView(View rootView) {
            return new Builder(rootView);
        }

        public Builder setOnEmojiBackspaceClickListener(OnEmojiBackspaceClickListener listener) {
            backspace = listener;
            return this;
        }

        public Builder setOnEmojiClickedListener(OnEmojiClickedListener listener) {
            clicked = listener;
            return this;
        }

        public Builder setOnEmojiPopupShownListener(OnEmojiPopupShownListener listener) {
            shown = listener;
            return this;
        }

        public Builder setOnEmojiPopupDismissListener(OnEmojiPopupDismissListener listener) {
            dismissed = listener;
            return this;
        }

        public Builder setOnSoftKeyboardOpenListener(OnSoftKeyboardOpenListener listener) {
            keyboardOpen = listener;
            return this;
        }

        public Builder setOnSoftKeyboardCloseListener(OnSoftKeyboardCloseListener listener) {
            keyboardClose = listener;
            return this;
        }

        /**
         * The root view must already be set, as the constructor reads its context and observers at
         * once.
         */
        public EmojiPopup build(EmojiEditText editText) {
            return new EmojiPopup(this, editText);
        }
    }
}

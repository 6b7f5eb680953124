/*
 * Wraps one Unicode code point as the string that displays that emoji.
 */
package com.eldezo.android.emoji.emoji;

public class Emoji {
    private final String unicode;

    public Emoji(int codePoint) {
        unicode = new String(Character.toChars(codePoint));
    }

    public String getUnicode() {
        return unicode;
    }
}

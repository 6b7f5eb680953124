/*
 * App-wide theme colours as mutable ARGB ints, plus a light-theme flag.
 */
package com.eldezo.android;

public class Colors {
    public static boolean isLight = true;
    public static int BACKGROUND = 0xFFF5F5F5;
    public static int PRIMARY_TEXT = 0xFF212121;
    public static int HIGHLIGHT_TEXT = 0xFFD32F2F;
}

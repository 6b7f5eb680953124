// Stand-in for SuperToasts' Style: how a toast looks and how long it stays.
package com.github.johnpersano.supertoasts.library;

import android.graphics.Color;

public class Style {

    public static final int TYPE_STANDARD = 1;
    public static final int TYPE_BUTTON = 2;
    public static final int TYPE_PROGRESS_CIRCLE = 3;
    public static final int TYPE_PROGRESS_BAR = 4;

    public static final int FRAME_KITKAT = 2;

    static final int ANIMATIONS_FLY = 2;
    static final int ANIMATIONS_SCALE = 3;
    static final int ANIMATIONS_POP = 4;

    int type = TYPE_STANDARD;
    int frame = 1;
    int animations = 1;
    int color = Color.DKGRAY;
    int duration = 2000;
}

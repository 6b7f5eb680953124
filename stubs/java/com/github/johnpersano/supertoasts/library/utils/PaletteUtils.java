// Stand-in for SuperToasts' PaletteUtils: colours from hex strings.
package com.github.johnpersano.supertoasts.library.utils;

import android.graphics.Color;

public class PaletteUtils {

    public static int getSolidColor(String hex) {
        return Color.parseColor("#" + hex);
    }
}

// Stand-in for FPSAnimator's DisplayBase: something an FPSTextureView moves and paints each tick.
package com.daasuu.library;

import android.graphics.Canvas;

public abstract class DisplayBase {

    // canvas is null when the view has no surface yet: objects still move.
    abstract void tick(Canvas canvas, int bottom);
}

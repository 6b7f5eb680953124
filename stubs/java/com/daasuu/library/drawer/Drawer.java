// Stand-in for FPSAnimator's Drawer: paints one object at a position, one frame at a time.
package com.daasuu.library.drawer;

import android.graphics.Canvas;

public abstract class Drawer {

    public abstract float getHeight();

    public abstract void draw(Canvas canvas, float x, float y);
}

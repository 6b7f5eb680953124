// Stand-in for FPSAnimator's TextDrawer: paints a text whose top-left corner is the position.
package com.daasuu.library.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;

public class TextDrawer extends Drawer {

    private final String text;
    private final Paint paint;

    public TextDrawer(String text, Paint paint) {
        this.text = text;
        this.paint = paint;
    }

    @Override
    public float getHeight() {
        return paint.descent() - paint.ascent();
    }

    @Override
    public void draw(Canvas canvas, float x, float y) {
        canvas.drawText(text, x, y - paint.ascent(), paint);
    }
}

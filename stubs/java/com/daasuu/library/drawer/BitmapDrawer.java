// Stand-in for FPSAnimator's BitmapDrawer: paints a bitmap, at its screen size after dpSize.
package com.daasuu.library.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class BitmapDrawer extends Drawer {

    private final Bitmap bitmap;
    private float width;
    private float height;
    private final RectF target = new RectF();

    public BitmapDrawer(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    public BitmapDrawer dpSize(Context context) {
        width = bitmap.getScaledWidth(context.getResources().getDisplayMetrics());
        height = bitmap.getScaledHeight(context.getResources().getDisplayMetrics());
        return this;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas, float x, float y) {
        target.set(x, y, x + width, y + height);
        canvas.drawBitmap(bitmap, null, target, null);
    }
}

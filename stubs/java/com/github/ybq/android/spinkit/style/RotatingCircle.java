// Stand-in for Android-SpinKit's RotatingCircle: a disc flipping over, first about its upright axis, then about its level one.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

public class RotatingCircle extends SpinKitDrawable {

    public RotatingCircle() {
        super(1200);
    }

    @Override
    void drawFrame(Canvas canvas, Rect bounds, float phase) {
        float turn = Math.abs((float) Math.cos(2 * Math.PI * phase));
        canvas.save();
        canvas.scale(phase < 0.5f ? turn : 1f, phase < 0.5f ? 1f : turn, bounds.exactCenterX(), bounds.exactCenterY());
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
        canvas.restore();
    }
}

// Stand-in for Android-SpinKit's ThreeBounce: three dots in a row, swelling one after another.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

public class ThreeBounce extends SpinKitDrawable {

    public ThreeBounce() {
        super(1400);
    }

    @Override
    void drawFrame(Canvas canvas, Rect bounds, float phase) {
        float cell = bounds.width() / 3f;
        float radius = Math.min(cell, bounds.height()) / 2f;
        for (int i = 0; i < 3; i++) {
            canvas.drawCircle(bounds.left + cell * (i + 0.5f), bounds.exactCenterY(), radius * pulse(phase - i * 0.16f), paint);
        }
    }
}

// Stand-in for Android-SpinKit's DoubleBounce: two see-through discs growing and shrinking in turn.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

public class DoubleBounce extends SpinKitDrawable {

    public DoubleBounce() {
        super(2000);
    }

    @Override
    void drawFrame(Canvas canvas, Rect bounds, float phase) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        paint.setAlpha(paint.getAlpha() * 3 / 5);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * pulse(phase), paint);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * pulse(phase + 0.5f), paint);
    }
}

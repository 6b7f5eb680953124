// Stand-in for Android-SpinKit's Circle: twelve dots round a ring, swelling one after another.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

public class Circle extends SpinKitDrawable {

    public Circle() {
        super(1200);
    }

    @Override
    void drawFrame(Canvas canvas, Rect bounds, float phase) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float dot = radius / 7f;
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * i / 6;
            canvas.drawCircle(bounds.exactCenterX() + (float) Math.sin(angle) * (radius - dot),
                    bounds.exactCenterY() - (float) Math.cos(angle) * (radius - dot),
                    dot * pulse(phase - i / 12f), paint);
        }
    }
}

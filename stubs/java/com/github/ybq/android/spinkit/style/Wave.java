// Stand-in for Android-SpinKit's Wave: five bars stretching one after another.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

public class Wave extends SpinKitDrawable {

    public Wave() {
        super(1200);
    }

    @Override
    void drawFrame(Canvas canvas, Rect bounds, float phase) {
        float cell = bounds.width() / 5f;
        for (int i = 0; i < 5; i++) {
            float half = bounds.height() * (0.2f + 0.3f * pulse(phase - i * 0.1f));
            float left = bounds.left + cell * i + cell * 0.15f;
            canvas.drawRect(left, bounds.exactCenterY() - half, left + cell * 0.7f, bounds.exactCenterY() + half, paint);
        }
    }
}

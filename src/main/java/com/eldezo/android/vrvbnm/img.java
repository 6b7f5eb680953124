/*
 * Image view that clips its drawing to a circle. The circle path is rebuilt on every size change,
 * and each draw is done inside that clip.
 */
package com.eldezo.android.vrvbnm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

// Avatar image view, clipped to a circle.
public class img extends AppCompatImageView {
    private final Path clip = new Path();

    public img(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clip.reset();
        // The circle is centred in the view, with a radius of half the shorter side; a 100 x 80
        // view gets a circle at (50, 40) with radius 40.
        clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The clip is applied between save and restore, so it affects only this view's own
        // drawing.
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}

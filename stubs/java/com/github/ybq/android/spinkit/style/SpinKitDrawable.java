// Stand-in for Android-SpinKit's sprite base: a Drawable that redraws itself every frame while running.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

abstract class SpinKitDrawable extends Drawable implements Animatable, Runnable {

    private static final long FRAME_MS = 16;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final long period;
    private int color = Color.WHITE;
    private int alpha = 255;
    private boolean running;
    private long startTime;

    SpinKitDrawable(long period) {
        this.period = period;
    }

    // Rises from 0 to 1 and back once per period; t is the phase, in periods.
    static float pulse(float t) {
        return (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * t));
    }

    abstract void drawFrame(Canvas canvas, Rect bounds, float phase);

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        long now = SystemClock.uptimeMillis();
        drawFrame(canvas, getBounds(), running ? (now - startTime) % period / (float) period : 0f);
        if (running) {
            unscheduleSelf(this);
            scheduleSelf(this, now + FRAME_MS);
        }
    }

    @Override
    public void run() {
        invalidateSelf();
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    // May be called off the main thread: the last redraw is posted, not done here.
    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
        scheduleSelf(this, SystemClock.uptimeMillis());
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

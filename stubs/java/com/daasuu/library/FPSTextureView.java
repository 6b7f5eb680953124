// Stand-in for FPSAnimator's FPSTextureView: a see-through TextureView that moves and repaints its children 30 times a second.
package com.daasuu.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FPSTextureView extends TextureView {

    private static final long TICK_MS = 33;

    private final List<DisplayBase> children = new CopyOnWriteArrayList<>();
    private boolean ticking;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Canvas canvas = lockCanvas();
            if (canvas != null) {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            }
            for (DisplayBase child : children) {
                child.tick(canvas, getHeight());
            }
            if (canvas != null) {
                unlockCanvasAndPost(canvas);
            }
            // Ticking stops once the view is empty; tickStart starts it again.
            ticking = !children.isEmpty();
            if (ticking) {
                postDelayed(this, TICK_MS);
            }
        }
    };

    public FPSTextureView(Context context) {
        this(context, null);
    }

    public FPSTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOpaque(false);
    }

    public FPSTextureView addChild(DisplayBase child) {
        children.add(child);
        return this;
    }

    public void removeChild(DisplayBase child) {
        children.remove(child);
    }

    public void removeAllChildren() {
        children.clear();
    }

    public void tickStart() {
        if (!ticking) {
            ticking = true;
            post(tick);
        }
    }
}

// Stand-in for FPSAnimator's SpriteSheetDrawer: plays the frames of a sprite sheet, one step every `frequency` ticks.
package com.daasuu.library.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class SpriteSheetDrawer extends Drawer {

    private final Bitmap sheet;
    private final float frameWidth;
    private final float frameHeight;
    private final int frameCount;
    private final int framesPerLine;
    private boolean loop;
    private int frequency = 1;
    private int ticks;
    private final Rect source = new Rect();
    private final RectF target = new RectF();

    public SpriteSheetDrawer(Bitmap sheet, float frameWidth, float frameHeight, int frameCount, int framesPerLine) {
        this.sheet = sheet;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frameCount = frameCount;
        this.framesPerLine = framesPerLine;
    }

    public SpriteSheetDrawer spriteLoop(boolean loop) {
        this.loop = loop;
        return this;
    }

    public SpriteSheetDrawer frequency(int frequency) {
        this.frequency = Math.max(1, frequency);
        return this;
    }

    @Override
    public float getHeight() {
        return frameHeight;
    }

    @Override
    public void draw(Canvas canvas, float x, float y) {
        int frame = ticks++ / frequency;
        frame = loop ? frame % frameCount : Math.min(frame, frameCount - 1);
        int left = (int) (frame % framesPerLine * frameWidth);
        int top = (int) (frame / framesPerLine * frameHeight);
        source.set(left, top, (int) (left + frameWidth), (int) (top + frameHeight));
        target.set(x, y, x + frameWidth, y + frameHeight);
        canvas.drawBitmap(sheet, source, target, null);
    }
}

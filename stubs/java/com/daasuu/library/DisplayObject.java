// Stand-in for FPSAnimator's DisplayObject: a drawer placed (tween) or thrown under gravity (parabolic).
package com.daasuu.library;

import android.graphics.Canvas;

import com.daasuu.library.callback.AnimCallBack;
import com.daasuu.library.drawer.Drawer;

public class DisplayObject extends DisplayBase {

    private static final float GRAVITY = 2f;
    private static final float BOUNCE = 0.6f;

    private Drawer drawer;
    private float x;
    private float y;
    private Parabolic motion;

    public Composer with(Drawer drawer) {
        this.drawer = drawer;
        return new Composer();
    }

    @Override
    void tick(Canvas canvas, int bottom) {
        if (motion != null) {
            motion.step(bottom);
        }
        if (canvas != null && drawer != null) {
            drawer.draw(canvas, x, y);
        }
    }

    public class Composer {

        public Tween tween() {
            return new Tween();
        }

        public Parabolic parabolic() {
            return new Parabolic();
        }
    }

    public class Tween {

        public Tween transform(float x, float y) {
            DisplayObject.this.x = x;
            DisplayObject.this.y = y;
            return this;
        }

        public DisplayObject end() {
            motion = null;
            return DisplayObject.this;
        }
    }

    // Speeds are in pixels per tick; accelerationX is the steady sideways speed, gravity pulls down.
    public class Parabolic {

        private float speedX;
        private float speedY;
        private boolean rebound = true;
        private boolean hit;
        private AnimCallBack bottomHit;

        public Parabolic transform(float x, float y) {
            DisplayObject.this.x = x;
            DisplayObject.this.y = y;
            return this;
        }

        public Parabolic reboundBottom(boolean rebound) {
            this.rebound = rebound;
            return this;
        }

        public Parabolic accelerationX(float speedX) {
            this.speedX = speedX;
            return this;
        }

        public Parabolic initialVelocityY(float speedY) {
            this.speedY = speedY;
            return this;
        }

        public Parabolic bottomHitCallback(AnimCallBack callback) {
            bottomHit = callback;
            return this;
        }

        public DisplayObject end() {
            motion = this;
            return DisplayObject.this;
        }

        void step(int bottom) {
            speedY += GRAVITY;
            x += speedX;
            y += speedY;
            float floor = bottom - drawer.getHeight();
            if (speedY <= 0 || y < floor) {
                return;
            }
            if (rebound) {
                y = floor;
                speedY = -speedY * BOUNCE;
            }
            if (!hit || rebound) {
                hit = true;
                if (bottomHit != null) {
                    bottomHit.call();
                }
            }
        }
    }
}

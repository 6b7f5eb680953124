// Stand-in for FPSAnimator's Container: a group of display objects; safe to change from any thread.
package com.daasuu.library;

import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Container extends DisplayBase {

    private final List<DisplayBase> children = new CopyOnWriteArrayList<>();

    public void addChild(DisplayBase child) {
        children.add(child);
    }

    public void removeChild(DisplayBase child) {
        children.remove(child);
    }

    public void removeAllChildren() {
        children.clear();
    }

    @Override
    void tick(Canvas canvas, int bottom) {
        for (DisplayBase child : children) {
            child.tick(canvas, bottom);
        }
    }
}

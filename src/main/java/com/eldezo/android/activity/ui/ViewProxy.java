/*
 * Passes through to View's own getX and setAlpha.
 */
package com.eldezo.android.activity.ui;

import android.view.View;

public class ViewProxy {

    public static float getX(View view) {
        return view.getX();
    }

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}

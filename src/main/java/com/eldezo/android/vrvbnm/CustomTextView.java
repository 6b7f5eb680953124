/*
 * Text view that rebuilds its paint's shader on every size change, so the gradient always spans
 * exactly the view's current width.
 */
package com.eldezo.android.vrvbnm;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

// Label for titles and distinctions, drawn with a gold gradient.
public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient runs horizontally from x 0 to the width; Math.max keeps the end point apart
        // from the start when the width is 0.
        getPaint().setShader(new LinearGradient(0, 0, Math.max(w, 1), 0,
                new int[]{0xFFFFB300, 0xFFFFE082, 0xFFFF8F00}, null, Shader.TileMode.CLAMP));
    }
}

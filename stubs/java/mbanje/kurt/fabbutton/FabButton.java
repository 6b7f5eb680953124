// Stand-in for ckurtm's FabButton: a round button with an icon and a progress ring; at 100% it shows the end icon.
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class FabButton extends View {

    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private Drawable icon;
    private Drawable endIcon;
    private boolean showProgress;
    private float progress;

    public FabButton(Context context) {
        this(context, null);
    }

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        circle.setColor(a.getColor(0, Color.DKGRAY));
        a.recycle();
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeCap(Paint.Cap.ROUND);
        ring.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        ring.setColor(Color.WHITE);
        setClickable(true);
    }

    public void setIcon(Drawable icon, Drawable endIcon) {
        this.icon = icon;
        this.endIcon = endIcon;
        invalidate();
    }

    public void resetIcon() {
        progress = 0;
        invalidate();
    }

    public void showProgress(boolean show) {
        showProgress = show;
        invalidate();
    }

    public void setProgress(float percent) {
        progress = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float inset = ring.getStrokeWidth();
        canvas.drawCircle(cx, cy, size / 2f - inset, circle);
        if (showProgress && progress > 0) {
            arc.set(cx - size / 2f + inset / 2, cy - size / 2f + inset / 2, cx + size / 2f - inset / 2, cy + size / 2f - inset / 2);
            canvas.drawArc(arc, -90, 360 * progress / 100f, false, ring);
        }
        Drawable shown = progress >= 100 && endIcon != null ? endIcon : icon;
        if (shown != null) {
            int half = (int) (size / 4);
            shown.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            shown.draw(canvas);
        }
    }
}

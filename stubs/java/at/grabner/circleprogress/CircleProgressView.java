/*
 * Stand-in for CircleProgressView (at.grabner:circleprogress), which no registry serves: a ring
 * that either spins (indeterminate) or fills up to a value out of 100, with the value in its centre.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private static final float MAX_VALUE = 100f;

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float value;

    private boolean spinning;

    private float spinStart;

    /**
     * The attributes go only to the base View: the ring colour, stroke and starting value are
     * fixed here. The library's view reads its own XML attributes for these.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(Color.rgb(0, 120, 200));
        text.setColor(Color.DKGRAY);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    public void setValue(float value) {
        this.value = Math.max(0f, Math.min(MAX_VALUE, value));
        invalidate();
    }

    public float getValue() {
        return value;
    }

    public float getCurrentValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        ring.setStrokeWidth(stroke);
        RectF bounds = new RectF(stroke, stroke, size - stroke, size - stroke);
        if (spinning) {
            canvas.drawArc(bounds, spinStart, 90f, false, ring);
            spinStart = (spinStart + 10f) % 360f;
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(bounds, -90f, 360f * value / MAX_VALUE, false, ring);
            text.setTextSize(size / 4f);
            canvas.drawText(Integer.toString(Math.round(value)), size / 2f, size / 2f + size / 12f, text);
        }
    }
}

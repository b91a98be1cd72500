/*
 * The knob's offset is kept in pixels from the view centre. Touch events clamp it to a circle and
 * redraw, and onDraw paints the base and the offset knob. Both sizes are worked out from the
 * current width and height on each draw and touch, so the joystick scales with its layout.
 */
package net.bririvex.vgm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * On-screen joystick for walkthrough mode: a base circle and a knob that follows the finger. It
 * reports the knob's offset from the centre as pan (right is positive) and tilt (up is positive),
 * each from -1 to 1, and the release when the finger lifts (the knob then springs back).
 */
public class JoystickView extends View
{
    public interface JoystickMovedListener
    {
        void OnMoved(double pan, double tilt);

        void OnReleased();
    }

    private final Paint fBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private JoystickMovedListener fListener;
    /**
     * The knob's pixel offset from the centre: zero at rest, and never longer than radius() minus
     * knobRadius().
     */
    private float fKnobX;
    private float fKnobY;

    public JoystickView(Context context)
    {
        super(context);
        init();
    }

    public JoystickView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public JoystickView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        fBasePaint.setColor(ContextCompat.getColor(getContext(), R.color.vgm_joystick_base));
        fKnobPaint.setColor(ContextCompat.getColor(getContext(), R.color.vgm_joystick_knob));
    }

    public void setOnJoystickMovedListener(JoystickMovedListener listener)
    {
        fListener = listener;
    }

    private float radius()
    {
        // Half the shorter side, so the base circle fits inside a view that is not square.
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    private float knobRadius()
    {
        return radius() / 3f;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius(), fBasePaint);
        canvas.drawCircle(cx + fKnobX, cy + fKnobY, knobRadius(), fKnobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The knob moves within the base, less its own radius.
        float range = radius() - knobRadius();
        // With zero width or height, as before layout, range is 0, and returning here keeps the
        // divisions by range below from running.
        if (range <= 0)
            return false;

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - getWidth() / 2f;
                float dy = event.getY() - getHeight() / 2f;
                float distance = (float) Math.hypot(dx, dy);
                // Example: a 300×300 view gives radius 150, knob radius 50 and range 100, so a
                // touch 200 px right of centre is scaled back to dx 100 and reported as pan 1.
                if (distance > range)
                {
                    dx = dx * range / distance;
                    dy = dy * range / distance;
                }
                fKnobX = dx;
                fKnobY = dy;
                invalidate();
                // Screen y grows downward, so dy is negated to make upward movement a positive
                // tilt.
                if (fListener != null)
                    fListener.OnMoved(dx / range, -dy / range);
                return true;

            // Lifting or cancelling recentres the knob, so it springs back on the next draw.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                fKnobX = 0;
                fKnobY = 0;
                invalidate();
                if (fListener != null)
                    fListener.OnReleased();
                return true;

            default:
                // Other actions, such as a second pointer, go to the default View handling.
                return super.onTouchEvent(event);
        }
    }
}

// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.TwistGesture: two fingers turning about each other.
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;
import com.google.ar.sceneform.math.Vector3;

public class TwistGesture extends TwoPointerGesture<TwistGesture> {
    private static final float SLOP_DEGREES = 5f;

    public TwistGesture(GesturePointersUtility gesturePointersUtility, MotionEvent motionEvent, int pointerId2) {
        super(gesturePointersUtility, motionEvent, pointerId2);
    }

    private static float angle(Vector3 a, Vector3 b) {
        return (float) Math.toDegrees(Math.atan2(b.y - a.y, b.x - a.x));
    }

    private static float wrap(float degrees) {
        while (degrees > 180f) degrees -= 360f;
        while (degrees < -180f) degrees += 360f;
        return degrees;
    }

    /** Turn since the last update, degrees (screen y points down, so positive is clockwise on screen). */
    public float getDeltaRotationDegrees() { return wrap(angle(current1, current2) - angle(previous1, previous2)); }

    @Override
    boolean movedEnough() { return Math.abs(wrap(angle(current1, current2) - angle(start1, start2))) >= SLOP_DEGREES; }

    @Override
    protected TwistGesture getSelf() { return this; }
}

// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.PinchGesture: two fingers moving apart or together.
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;
import com.google.ar.sceneform.math.Vector3;

public class PinchGesture extends TwoPointerGesture<PinchGesture> {
    private static final float SLOP_INCHES = 0.05f;

    public PinchGesture(GesturePointersUtility gesturePointersUtility, MotionEvent motionEvent, int pointerId2) {
        super(gesturePointersUtility, motionEvent, pointerId2);
    }

    public float getGap() { return Vector3.subtract(current1, current2).length(); }

    public float getGapDelta() { return getGap() - Vector3.subtract(previous1, previous2).length(); }

    public float gapInches() { return pixelsToInches(getGap()); }

    public float gapDeltaInches() { return pixelsToInches(getGapDelta()); }

    @Override
    boolean movedEnough() {
        // Only the change in the gap is checked before a pinch starts here; Sceneform UX also
        // requires each moving finger to head roughly along the line between the fingers.
        float change = Vector3.subtract(current1, current2).length() - Vector3.subtract(start1, start2).length();
        return Math.abs(pixelsToInches(change)) >= SLOP_INCHES;
    }

    @Override
    protected PinchGesture getSelf() { return this; }
}

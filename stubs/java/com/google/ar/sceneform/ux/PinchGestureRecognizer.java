// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.PinchGestureRecognizer: a pinch for a second finger put down.
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;
import com.google.ar.sceneform.HitTestResult;

public class PinchGestureRecognizer extends BaseGestureRecognizer<PinchGesture> {
    public PinchGestureRecognizer(GesturePointersUtility gesturePointersUtility) { super(gesturePointersUtility); }

    @Override
    protected void tryCreateGestures(HitTestResult hitTestResult, MotionEvent e) {
        addTwoFingerGestures(e, other -> new PinchGesture(gesturePointersUtility, e, other));
    }
}

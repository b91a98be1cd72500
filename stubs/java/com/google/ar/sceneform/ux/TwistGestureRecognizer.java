// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.TwistGestureRecognizer: a twist for a second finger put down.
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;
import com.google.ar.sceneform.HitTestResult;

public class TwistGestureRecognizer extends BaseGestureRecognizer<TwistGesture> {
    public TwistGestureRecognizer(GesturePointersUtility gesturePointersUtility) { super(gesturePointersUtility); }

    @Override
    protected void tryCreateGestures(HitTestResult hitTestResult, MotionEvent e) {
        addTwoFingerGestures(e, other -> new TwistGesture(gesturePointersUtility, e, other));
    }
}

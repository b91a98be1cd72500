// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.TwistGestureRecognizer: a twist for a second finger put down.
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;
import com.google.ar.sceneform.HitTestResult;

public class TwistGestureRecognizer extends BaseGestureRecognizer<TwistGesture> {
    public TwistGestureRecognizer(GesturePointersUtility gesturePointersUtility) { super(gesturePointersUtility); }

    @Override
    protected void tryCreateGestures(HitTestResult hitTestResult, MotionEvent e) {
        if (e.getPointerCount() < 2) return;
        int a = e.getActionMasked();
        if (a != MotionEvent.ACTION_DOWN && a != MotionEvent.ACTION_POINTER_DOWN) return;
        int id = e.getPointerId(e.getActionIndex());
        if (gesturePointersUtility.isPointerIdRetained(id)) return;
        for (int i = 0; i < e.getPointerCount(); i++) {
            int other = e.getPointerId(i);
            if (other == id || gesturePointersUtility.isPointerIdRetained(other)) continue;
            gestures.add(new TwistGesture(gesturePointersUtility, e, other));
        }
    }
}

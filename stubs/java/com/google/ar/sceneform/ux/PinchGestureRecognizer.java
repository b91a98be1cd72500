// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.PinchGestureRecognizer: a pinch for a second finger put down.
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;
import com.google.ar.sceneform.HitTestResult;

public class PinchGestureRecognizer extends BaseGestureRecognizer<PinchGesture> {
    public PinchGestureRecognizer(GesturePointersUtility gesturePointersUtility) { super(gesturePointersUtility); }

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
            gestures.add(new PinchGesture(gesturePointersUtility, e, other));
        }
    }
}

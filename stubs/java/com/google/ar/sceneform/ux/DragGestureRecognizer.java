// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.DragGestureRecognizer: a drag for each finger put down.
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;
import com.google.ar.sceneform.HitTestResult;

public class DragGestureRecognizer extends BaseGestureRecognizer<DragGesture> {
    public DragGestureRecognizer(GesturePointersUtility gesturePointersUtility) { super(gesturePointersUtility); }

    @Override
    protected void tryCreateGestures(HitTestResult hitTestResult, MotionEvent e) {
        int a = e.getActionMasked();
        if (a != MotionEvent.ACTION_DOWN && a != MotionEvent.ACTION_POINTER_DOWN) return;
        if (gesturePointersUtility.isPointerIdRetained(e.getPointerId(e.getActionIndex()))) return;
        gestures.add(new DragGesture(gesturePointersUtility, hitTestResult, e));
    }
}

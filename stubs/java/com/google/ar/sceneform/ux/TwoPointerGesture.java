// Part of the Sceneform UX stand-in: what pinch and twist share (two fingers, tracked from when the second goes down).
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;
import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.math.Vector3;

/**
 * Tracks two pointers from the event that created it: canStart waits for a move that passes
 * movedEnough, onStart claims both pointer ids until onFinish releases them, updateGesture shifts
 * current to previous on each move, and either finger lifting completes it.
 */
abstract class TwoPointerGesture<T extends TwoPointerGesture<T>> extends BaseGesture<T> {
    final int pointerId1;
    final int pointerId2;
    Vector3 start1, start2, previous1, previous2, current1, current2;

    TwoPointerGesture(GesturePointersUtility u, MotionEvent e, int pointerId2) {
        super(u);
        pointerId1 = e.getPointerId(e.getActionIndex());
        this.pointerId2 = pointerId2;
        start1 = previous1 = current1 = GesturePointersUtility.motionEventToPosition(e, pointerId1);
        start2 = previous2 = current2 = GesturePointersUtility.motionEventToPosition(e, pointerId2);
    }

    private boolean ownPointerUp(MotionEvent e) {
        int a = e.getActionMasked();
        if (a != MotionEvent.ACTION_UP && a != MotionEvent.ACTION_POINTER_UP) return false;
        int id = e.getPointerId(e.getActionIndex());
        return id == pointerId1 || id == pointerId2;
    }

    /** Whether the fingers have moved enough, measured from the start, for this kind of gesture. */
    abstract boolean movedEnough();

    @Override
    protected boolean canStart(HitTestResult hitTestResult, MotionEvent e) {
        if (gesturePointersUtility.isPointerIdRetained(pointerId1) || gesturePointersUtility.isPointerIdRetained(pointerId2)
                || ownPointerUp(e) || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            cancel();
            return false;
        }
        if (e.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        current1 = GesturePointersUtility.motionEventToPosition(e, pointerId1);
        current2 = GesturePointersUtility.motionEventToPosition(e, pointerId2);
        return movedEnough();
    }

    @Override
    protected void onStart(HitTestResult hitTestResult, MotionEvent e) {
        gesturePointersUtility.retainPointerId(pointerId1);
        gesturePointersUtility.retainPointerId(pointerId2);
        previous1 = current1;
        previous2 = current2;
    }

    @Override
    protected boolean updateGesture(HitTestResult hitTestResult, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) { cancel(); return false; }
        if (ownPointerUp(e)) { complete(); return false; }
        if (e.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        previous1 = current1;
        previous2 = current2;
        current1 = GesturePointersUtility.motionEventToPosition(e, pointerId1);
        current2 = GesturePointersUtility.motionEventToPosition(e, pointerId2);
        return !Vector3.equals(previous1, current1) || !Vector3.equals(previous2, current2);
    }

    @Override
    protected void onCancel() {}

    @Override
    protected void onFinish() {
        gesturePointersUtility.releasePointerId(pointerId1);
        gesturePointersUtility.releasePointerId(pointerId2);
    }
}

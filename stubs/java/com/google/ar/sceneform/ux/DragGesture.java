// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.DragGesture: one finger moved further than a slop.
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;
import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.math.Vector3;

public class DragGesture extends BaseGesture<DragGesture> {
    private static final float SLOP_INCHES = 0.1f;

    private final int pointerId;
    private final Vector3 startPosition;
    private final Vector3 position;
    private final Vector3 delta = new Vector3();

    public DragGesture(GesturePointersUtility gesturePointersUtility, HitTestResult hitTestResult, MotionEvent motionEvent) {
        super(gesturePointersUtility);
        pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
        startPosition = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId);
        position = new Vector3(startPosition);
        targetNode = hitTestResult.getNode();
    }

    public Vector3 getPosition() { return new Vector3(position); }

    public Vector3 getDelta() { return new Vector3(delta); }

    private boolean isOwnPointerUp(MotionEvent e) {
        int a = e.getActionMasked();
        return (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP) && e.getPointerId(e.getActionIndex()) == pointerId;
    }

    @Override
    protected boolean canStart(HitTestResult hitTestResult, MotionEvent e) {
        if (gesturePointersUtility.isPointerIdRetained(pointerId) || isOwnPointerUp(e) || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            cancel();
            return false;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && e.getPointerCount() == 1) {
            Vector3 now = GesturePointersUtility.motionEventToPosition(e, pointerId);
            return pixelsToInches(Vector3.subtract(now, startPosition).length()) >= SLOP_INCHES;
        }
        return false;
    }

    @Override
    protected void onStart(HitTestResult hitTestResult, MotionEvent e) {
        gesturePointersUtility.retainPointerId(pointerId);
        position.set(GesturePointersUtility.motionEventToPosition(e, pointerId));
    }

    @Override
    protected boolean updateGesture(HitTestResult hitTestResult, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) { cancel(); return false; }
        if (isOwnPointerUp(e)) { complete(); return false; }
        if (e.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        Vector3 now = GesturePointersUtility.motionEventToPosition(e, pointerId);
        delta.set(Vector3.subtract(now, position));
        position.set(now);
        return delta.lengthSquared() > 0f;
    }

    @Override
    protected void onCancel() {}

    @Override
    protected void onFinish() { gesturePointersUtility.releasePointerId(pointerId); }

    @Override
    protected DragGesture getSelf() { return this; }
}

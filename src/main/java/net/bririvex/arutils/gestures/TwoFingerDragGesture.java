/*
 * Recognizes the drag in stages that BaseGesture drives. canStart watches the total movement from
 * the fixed start positions until both fingers pass the slop and head the same way. onStart then
 * claims both pointers, updateGesture reports the movement since the previous event, and onFinish
 * gives the pointers back. The start positions never change, while position1 and position2 follow
 * every update, so averageDeltaPosition is step by step, not a running total.
 */
package net.bririvex.arutils.gestures;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.ux.BaseGesture;
import com.google.ar.sceneform.ux.GesturePointersUtility;

/**
 * Two fingers moved together in the same direction (as opposed to a pinch or a twist). Made by
 * TwoFingerDragGestureRecognizer for the pointer that went down and each other free pointer;
 * getAverageDeltaPosition is the mean screen movement of both fingers since the last update.
 */
public class TwoFingerDragGesture extends BaseGesture<TwoFingerDragGesture> {

    /**
     * Each finger must travel at least this far from its start before a drag can begin, so small
     * jitter during a pinch or a twist does not count.
     */
    private static final float SLOP_INCHES = 0.1f;
    // Both fingers must move within about 30 degrees of each other.
    private static final float MIN_DIRECTION_COSINE = 0.85f;

    /**
     * The pointer whose action index the constructing event carries; pointerId2 is chosen by the
     * caller.
     */
    private final int pointerId1;
    private final int pointerId2;
    /**
     * Kept for canStart, which measures total movement from here, so a slow drag builds up past
     * the slop across many events.
     */
    private final Vector3 startPosition1;
    private final Vector3 startPosition2;
    /**
     * Last seen positions, reset in onStart and moved on by each updateGesture, so each delta
     * covers one event only.
     */
    private Vector3 position1;
    private Vector3 position2;
    /**
     * Reused on every update; the getter hands out a copy so callers cannot change it.
     */
    private final Vector3 averageDeltaPosition = new Vector3();

    public TwoFingerDragGesture(GesturePointersUtility gesturePointersUtility, MotionEvent motionEvent, int pointerId2) {
        super(gesturePointersUtility);
        this.pointerId1 = motionEvent.getPointerId(motionEvent.getActionIndex());
        this.pointerId2 = pointerId2;
        startPosition1 = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId1);
        startPosition2 = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId2);
        position1 = new Vector3(startPosition1);
        position2 = new Vector3(startPosition2);
    }

    public Vector3 getAverageDeltaPosition() {
        return new Vector3(averageDeltaPosition);
    }

    /**
     * Only the lifting of one of this gesture's two pointers counts; a third finger going up
     * leaves the gesture running.
     */
    private boolean isOwnPointerUp(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP) {
            return false;
        }
        int id = motionEvent.getPointerId(motionEvent.getActionIndex());
        return id == pointerId1 || id == pointerId2;
    }

    @Override
    protected boolean canStart(HitTestResult hitTestResult, MotionEvent motionEvent) {
        // If another gesture already holds either pointer, or one of them went up, or the stream
        // was cancelled, this candidate can never start, so it is cancelled instead of waiting.
        if (gesturePointersUtility.isPointerIdRetained(pointerId1)
                || gesturePointersUtility.isPointerIdRetained(pointerId2)
                || isOwnPointerUp(motionEvent)
                || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            cancel();
            return false;
        }
        // Down and other non-move events keep the candidate waiting.
        if (motionEvent.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        Vector3 move1 = Vector3.subtract(GesturePointersUtility.motionEventToPosition(motionEvent, pointerId1), startPosition1);
        Vector3 move2 = Vector3.subtract(GesturePointersUtility.motionEventToPosition(motionEvent, pointerId2), startPosition2);
        // A finger still inside 0.1 inch means the other one is pivoting around it, not a shared
        // drag.
        if (pixelsToInches(move1.length()) < SLOP_INCHES || pixelsToInches(move2.length()) < SLOP_INCHES) {
            return false;
        }
        // The dot product of two unit vectors is the cosine of the angle between them. Both
        // fingers moving right gives 1 and starts the drag, opposite moves (a pinch) give -1, and
        // perpendicular moves give 0.
        return Vector3.dot(move1.normalized(), move2.normalized()) >= MIN_DIRECTION_COSINE;
    }

    @Override
    protected void onStart(HitTestResult hitTestResult, MotionEvent motionEvent) {
        // Holding both pointers stops other gestures' canStart from taking them while this drag
        // runs.
        gesturePointersUtility.retainPointerId(pointerId1);
        gesturePointersUtility.retainPointerId(pointerId2);
        targetNode = hitTestResult.getNode();
        // Resets the last positions to the starting event, so the first delta leaves out the slop
        // already travelled.
        position1 = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId1);
        position2 = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId2);
    }

    @Override
    protected boolean updateGesture(HitTestResult hitTestResult, MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            cancel();
            return false;
        }
        // Lifting either finger ends the drag normally instead of cancelling it.
        if (isOwnPointerUp(motionEvent)) {
            complete();
            return false;
        }
        if (motionEvent.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        Vector3 newPosition1 = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId1);
        Vector3 newPosition2 = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId2);
        Vector3 delta1 = Vector3.subtract(newPosition1, position1);
        Vector3 delta2 = Vector3.subtract(newPosition2, position2);
        position1 = newPosition1;
        position2 = newPosition2;
        // Example: finger one moved (10, 0) and finger two moved (6, 4), so the average is (8, 2).
        averageDeltaPosition.set(Vector3.add(delta1, delta2).scaled(0.5f));
        // Events with no actual movement report no update.
        return averageDeltaPosition.lengthSquared() > 0f;
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onFinish() {
        // Frees both pointers so later gestures can claim them.
        gesturePointersUtility.releasePointerId(pointerId1);
        gesturePointersUtility.releasePointerId(pointerId2);
    }

    @Override
    protected TwoFingerDragGesture getSelf() {
        return this;
    }
}

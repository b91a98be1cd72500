// Stand-in for Sceneform UX's com.google.ar.sceneform.ux.BaseGestureRecognizer: makes gestures from touches, feeds
// them the touches and tells its listeners when one starts.
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;
import com.google.ar.sceneform.HitTestResult;
import java.util.ArrayList;

public abstract class BaseGestureRecognizer<T extends BaseGesture<T>> {
    public interface OnGestureStartedListener<T extends BaseGesture<T>> {
        void onGestureStarted(T gesture);
    }

    protected final GesturePointersUtility gesturePointersUtility;
    protected final ArrayList<T> gestures = new ArrayList<>();
    private final ArrayList<OnGestureStartedListener<T>> startedListeners = new ArrayList<>();

    public BaseGestureRecognizer(GesturePointersUtility gesturePointersUtility) { this.gesturePointersUtility = gesturePointersUtility; }

    public void addOnGestureStartedListener(OnGestureStartedListener<T> listener) {
        if (!startedListeners.contains(listener)) startedListeners.add(listener);
    }

    public void removeOnGestureStartedListener(OnGestureStartedListener<T> listener) { startedListeners.remove(listener); }

    public void onTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        tryCreateGestures(hitTestResult, motionEvent);
        for (T gesture : new ArrayList<>(gestures)) {
            gesture.onTouch(hitTestResult, motionEvent);
            if (gesture.justStarted()) {
                for (OnGestureStartedListener<T> l : new ArrayList<>(startedListeners)) l.onGestureStarted(gesture);
            }
            if (gesture.hasFinished()) gestures.remove(gesture);
        }
    }

    protected abstract void tryCreateGestures(HitTestResult hitTestResult, MotionEvent motionEvent);

    /** For a second finger put down: one gesture (from the new finger's event) with each other free finger. */
    protected void addTwoFingerGestures(MotionEvent e, java.util.function.IntFunction<T> withOtherFinger) {
        if (e.getPointerCount() < 2) return;
        int a = e.getActionMasked();
        if (a != MotionEvent.ACTION_DOWN && a != MotionEvent.ACTION_POINTER_DOWN) return;
        int id = e.getPointerId(e.getActionIndex());
        if (gesturePointersUtility.isPointerIdRetained(id)) return;
        for (int i = 0; i < e.getPointerCount(); i++) {
            int other = e.getPointerId(i);
            if (other == id || gesturePointersUtility.isPointerIdRetained(other)) continue;
            gestures.add(withOtherFinger.apply(other));
        }
    }
}

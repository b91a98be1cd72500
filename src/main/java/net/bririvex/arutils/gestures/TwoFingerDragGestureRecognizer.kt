/*
 * Starts two-finger drag gestures when a pointer goes down while another pointer is already on
 * screen. For each other pointer not retained by the shared GesturePointersUtility, it builds one
 * TwoFingerDragGesture from the event and that pointer's id and adds it to the base recognizer's
 * gestures list.
 */
package net.bririvex.arutils.gestures

import android.view.MotionEvent
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.ux.BaseGestureRecognizer
import com.google.ar.sceneform.ux.GesturePointersUtility

class TwoFingerDragGestureRecognizer(gesturePointersUtility: GesturePointersUtility) :
    BaseGestureRecognizer<TwoFingerDragGesture>(gesturePointersUtility) {

  override fun tryCreateGestures(hitTestResult: HitTestResult, motionEvent: MotionEvent) {
    // Single-pointer events can never start a two-finger drag.
    if (motionEvent.pointerCount < 2) return

    val pointerId = motionEvent.getPointerId(motionEvent.actionIndex)

    when (motionEvent.actionMasked) {
      MotionEvent.ACTION_DOWN,
      MotionEvent.ACTION_POINTER_DOWN -> {
        // A new pointer already claimed by a gesture starts nothing.
        if (gesturePointersUtility.isPointerIdRetained(pointerId)) return

        var index = 0
        with(motionEvent) {
          while (index < pointerCount) {
            // The index is advanced here, so the continue below cannot skip the increment.
            val otherPointerId = motionEvent.getPointerId(index++)

            if (otherPointerId == pointerId ||
              gesturePointersUtility.isPointerIdRetained(otherPointerId)) {
              // Only create a gesture if this is a secondary pointer
              continue
            }

            // With three fingers down, a new third pointer whose two partners are both free yields
            // two gestures.
            gestures.add(TwoFingerDragGesture(gesturePointersUtility, motionEvent, otherPointerId))
          }
        }
      }
    }
  }
}

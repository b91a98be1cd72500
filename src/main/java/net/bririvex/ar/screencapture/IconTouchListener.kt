package net.bririvex.ar.screencapture

import android.view.MotionEvent
import android.view.View
import kotlin.math.sqrt

/**
 * Compared in dp, not px. On density 3.0, 12 dp is 36 px.
 */
private const val MAX_CLICK_DISTANCE = 12
/**
 * Milliseconds, measured with System.currentTimeMillis between down and up.
 */
private const val MAX_CLICK_DURATION = 1000

/**
 * Listener of Touch events of a [View], so that the same control might be used to move
 * the image on the way of dragging, to click it, and perform the certain operations
 *
 * @property onClickHandler Handler, being executed when button is clicked
 * @property onMoveHandler Handler, being executed when button is moved
 * @property pressStartTime Time of pressing the button
 * @property pressedX X position of pointer at the moment, when the button was pressed
 * @property pressedY Y position of pointer at the moment, when the button was pressed
 * @property densityDisplay Pixel density of a screen
 */
class IconTouchListener(
    private val onClickHandler: () -> Unit,
    private val onMoveHandler: () -> Unit,
    private val densityDisplay: Float
) : View.OnTouchListener {

    private var pressStartTime: Long = 0
    private var pressedX = 0F
    private var pressedY = 0F

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Other actions, such as move or cancel, are ignored. Only down records the start, and
        // only up decides the outcome.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pressStartTime = System.currentTimeMillis()
                pressedX = event.x
                pressedY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val pressDuration = System.currentTimeMillis() - pressStartTime
                // An exact scaleX of 0.8 always means move, whatever the duration or distance.
                if (view.scaleX == SCALE_DOWN) { // check for moving state
                    onMoveHandler.invoke()
                } else {
                    // Click only occurs if two conditions are met:
                    //  - clicking was short (did not perform unwanted long clicks)
                    //  - distance between first and second touch event is less than max ::MAX_CLICK_DISTANCE
                    // Otherwise it's to move image on the screen
                    if (pressDuration < MAX_CLICK_DURATION && distance(
                            pressedX,
                            pressedY,
                            event.x,
                            event.y
                        ) < MAX_CLICK_DISTANCE
                    )
                        onClickHandler.invoke() else onMoveHandler.invoke()
                }
            }
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture after down,
        // including the up.
        return true
    }

    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val x = x1 - x2
        val y = y1 - y2
        val distanceInPx = sqrt(x * x + y * y)
        return pxToDp(distanceInPx)
    }

    private fun pxToDp(px: Float): Float {
        return px / this.densityDisplay
    }
}

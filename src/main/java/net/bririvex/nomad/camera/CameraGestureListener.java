/*
 * Taps do nothing until the setters supply a camera and a non-zero screen size. onSingleTapUp maps
 * the tap into focus coordinates, builds a clamped square around it, switches to auto focus and
 * starts one focus run.
 */
package net.bririvex.nomad.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Collections;

/**
 * Tap to focus: a tap on the preview focuses the camera on the tapped area. The screen size maps
 * the tap onto the camera's focus coordinates, which run from -1000 to 1000 on each axis.
 */
public class CameraGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Half the side of the focus square, in focus coordinates.
     */
    private static final int FOCUS_AREA_HALF_SIZE = 100;
    private static final int FOCUS_RANGE = 1000;

    private Camera fCamera;
    private int fScreenWidth;
    private int fScreenHeight;

    public void setCamera(Camera camera) {
        fCamera = camera;
    }

    public void setScreenWidth(int screenWidth) {
        fScreenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        fScreenHeight = screenHeight;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true here is what lets GestureDetector go on to deliver the tap.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (fCamera == null || fScreenWidth == 0 || fScreenHeight == 0) {
            return false;
        }
        Camera.Parameters parameters = fCamera.getParameters();
        // Zero means the camera takes no focus areas, so the tap is ignored.
        if (parameters.getMaxNumFocusAreas() == 0) {
            return false;
        }
        // Example: on a 1080-pixel-wide screen a tap at x = 540 gives 540/1080*2000 - 1000 = 0,
        // the centre; x = 0 gives -1000.
        int x = (int) (e.getX() / fScreenWidth * 2 * FOCUS_RANGE) - FOCUS_RANGE;
        int y = (int) (e.getY() / fScreenHeight * 2 * FOCUS_RANGE) - FOCUS_RANGE;
        // Each edge is clamped on its own, so near a border the square shrinks instead of leaving
        // the range: x = -1000 gives left -1100 clamped to -1000 and right -900.
        Rect area = new Rect(clamp(x - FOCUS_AREA_HALF_SIZE), clamp(y - FOCUS_AREA_HALF_SIZE),
                clamp(x + FOCUS_AREA_HALF_SIZE), clamp(y + FOCUS_AREA_HALF_SIZE));
        // The area gets weight 1000, the highest a camera area takes.
        parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, FOCUS_RANGE)));
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // Any running focus is cancelled before the new area and mode apply, then one focus run
        // starts with no callback.
        fCamera.cancelAutoFocus();
        fCamera.setParameters(parameters);
        fCamera.autoFocus(null);
        return true;
    }

    private static int clamp(int value) {
        return Math.max(-FOCUS_RANGE, Math.min(FOCUS_RANGE, value));
    }
}

package net.bririvex.nomad.camera;

import android.hardware.Camera;

import java.util.List;

import net.bririvex.utils.NomadLogger;

class CameraUtils {
    private static final String TAG = "CameraUtils";

    /**
     * Helper method to access the camera returns null if it cannot get the
     * camera or does not exist
     */
    static Camera getCameraInstance(int cameraId) {
        Camera camera;
        try {
            // Any exception, such as a camera in use or a bad id, makes this return null.
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            NomadLogger.INSTANCE.logDebug(TAG, "Camera is not available: " + e.getMessage());
            camera = null;
        }
        return camera;
    }

    /**
     * Picks the size whose aspect is within 0.1 of w/h and whose height is closest to h. If none
     * matches, it ignores aspect. Returns null only for a null or empty list. Example: w=1920,
     * h=1080 gives 1.78, so 1280x720 qualifies and 640x480 (1.33) does not.
     */
    static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, final int w, final int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find a size that matches aspect ratio and has the closest height
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            // The strict comparison keeps the first of equally close sizes.
            if (Math.abs(size.height - h) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - h);
            }
        }

        // Cannot find such size, ignore the aspect ratio and pick the closest height
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return optimalSize;
    }
}

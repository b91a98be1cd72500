// Stand-in for Sceneform's com.google.ar.sceneform.math.MathHelper, written from the app's calls.
package com.google.ar.sceneform.math;

public class MathHelper {
    public static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }

    public static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Tolerances are looser than Sceneform's, which uses 1e-10 absolute and float epsilon
     * relative.
     */
    public static boolean almostEqualRelativeAndAbs(float a, float b) {
        float diff = Math.abs(a - b);
        return diff <= 1e-6f || diff <= Math.max(Math.abs(a), Math.abs(b)) * 1e-5f;
    }
}

// Stand-in for ARCore's com.google.ar.core.Camera: the device camera's pose and its projection.
package com.google.ar.core;

public class Camera {
    /** Vertical field of view of the stand-in device camera, in degrees. */
    static final float VERTICAL_FOV_DEGREES = 60f;

    private final Pose pose;
    private final float aspect;

    Camera(Pose pose, float aspect) {
        this.pose = pose;
        this.aspect = aspect;
    }

    public Pose getPose() { return pose; }

    public Pose getDisplayOrientedPose() { return pose; }

    public TrackingState getTrackingState() { return TrackingState.TRACKING; }

    /** A perspective projection (column-major, like android.opengl.Matrix). */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        android.opengl.Matrix.perspectiveM(dest, offset, VERTICAL_FOV_DEGREES, aspect, near, far);
    }

    /** The inverse of the camera pose, column-major. */
    public void getViewMatrix(float[] dest, int offset) {
        Pose inv = pose.inverse();
        float[] x = inv.rotateVector(new float[] {1f, 0f, 0f});
        float[] y = inv.rotateVector(new float[] {0f, 1f, 0f});
        float[] z = inv.rotateVector(new float[] {0f, 0f, 1f});
        float[] m = {x[0], x[1], x[2], 0f, y[0], y[1], y[2], 0f, z[0], z[1], z[2], 0f, inv.tx(), inv.ty(), inv.tz(), 1f};
        System.arraycopy(m, 0, dest, offset, 16);
    }
}

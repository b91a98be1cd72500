// Stand-in for ARCore's com.google.ar.core.Session: the stand-in device's AR session. It "finds" the surfaces of a
// plain room (floor 1.4 m below the camera, a ceiling, and walls in front and to the sides), horizontal or vertical
// as the config's plane finding mode allows, one frame after the mode allows them; the camera stays at the session's
// origin and looks along -Z turned as the device is turned (setOrientation: the start command's `turn`).
package com.google.ar.core;

import android.content.Context;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Session {
    private static final float S = (float) Math.sqrt(0.5);
    private static float yaw, pitch;

    private Config config = new Config();
    private final List<Plane> room = new ArrayList<>();
    private final List<Anchor> anchors = new ArrayList<>();
    private boolean resumed;
    private boolean closed;
    private long frameCount;
    int viewportWidth;
    int viewportHeight;

    public Session(Context context) {
        // floor and ceiling: local +Y up (floor) or down (ceiling)
        room.add(new Plane(this, Plane.Type.HORIZONTAL_UPWARD_FACING, new Pose(new float[] {0f, -1.4f, -2f}, new float[] {0f, 0f, 0f, 1f}), 6f, 6f));
        room.add(new Plane(this, Plane.Type.HORIZONTAL_DOWNWARD_FACING, new Pose(new float[] {0f, 1.2f, -2f}, new float[] {1f, 0f, 0f, 0f}), 6f, 6f));
        // walls: local +Y turned to face the camera
        room.add(new Plane(this, Plane.Type.VERTICAL, new Pose(new float[] {0f, -0.1f, -5f}, new float[] {S, 0f, 0f, S}), 6f, 2.6f));
        room.add(new Plane(this, Plane.Type.VERTICAL, new Pose(new float[] {-3f, -0.1f, -2f}, new float[] {0f, 0f, -S, S}), 2.6f, 6f));
        room.add(new Plane(this, Plane.Type.VERTICAL, new Pose(new float[] {3f, -0.1f, -2f}, new float[] {0f, 0f, S, S}), 2.6f, 6f));
    }

    public Config getConfig() {
        return new Config().setPlaneFindingMode(config.getPlaneFindingMode());
    }

    public void configure(Config config) {
        this.config = new Config().setPlaneFindingMode(config.getPlaneFindingMode());
    }

    public void resume() throws CameraNotAvailableException {
        if (closed) throw new IllegalStateException("Session closed");
        resumed = true;
    }

    public void pause() { resumed = false; }

    public void close() {
        resumed = false;
        closed = true;
    }

    /** Turns the device: yaw to the left (+) or right (-), then pitch up (+) or down (-), in degrees. */
    public static void setOrientation(float yawDegrees, float pitchDegrees) {
        yaw = yawDegrees;
        pitch = pitchDegrees;
    }

    public void setDisplayGeometry(int rotation, int widthPx, int heightPx) {
        viewportWidth = widthPx;
        viewportHeight = heightPx;
    }

    /** One camera frame: planes the current mode allows and not yet found become tracked and are reported as updated. */
    public Frame update() throws CameraNotAvailableException {
        if (!resumed) throw new IllegalStateException("Session not resumed");
        List<Trackable> updated = new ArrayList<>();
        if (frameCount > 0) {
            for (Plane plane : room) {
                if (plane.trackingState != TrackingState.TRACKING && isFound(plane.getType())) {
                    plane.trackingState = TrackingState.TRACKING;
                    updated.add(plane);
                }
            }
        }
        frameCount++;
        float aspect = viewportHeight > 0 ? (float) viewportWidth / viewportHeight : 1f;
        double y = Math.toRadians(yaw) / 2, p = Math.toRadians(pitch) / 2;
        Pose turned = new Pose(new float[3], new float[] {0f, (float) Math.sin(y), 0f, (float) Math.cos(y)})
                .compose(new Pose(new float[3], new float[] {(float) Math.sin(p), 0f, 0f, (float) Math.cos(p)}));
        return new Frame(this, new Camera(turned, aspect), frameCount * 33_333_333L, updated);
    }

    private boolean isFound(Plane.Type type) {
        switch (config.getPlaneFindingMode()) {
            case HORIZONTAL: return type != Plane.Type.VERTICAL;
            case VERTICAL: return type == Plane.Type.VERTICAL;
            case HORIZONTAL_AND_VERTICAL: return true;
            default: return false;
        }
    }

    List<Plane> getAllPlanes() { return room; }

    @SuppressWarnings("unchecked")
    public <T extends Trackable> Collection<T> getAllTrackables(Class<T> filterType) {
        List<T> result = new ArrayList<>();
        for (Plane p : room) if (filterType.isInstance(p) && p.trackingState == TrackingState.TRACKING) result.add((T) p);
        return result;
    }

    public Anchor createAnchor(Pose pose) {
        Anchor anchor = new Anchor(this, pose);
        anchors.add(anchor);
        return anchor;
    }

    void removeAnchor(Anchor anchor) { anchors.remove(anchor); }

    public Collection<Anchor> getAllAnchors() { return new ArrayList<>(anchors); }
}

// Stand-in for ARCore's com.google.ar.core.Frame: one update of the stand-in session: the camera and what changed.
package com.google.ar.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Frame {
    private final Session session;
    private final Camera camera;
    private final long timestamp;
    private final List<Trackable> updated;

    Frame(Session session, Camera camera, long timestamp, List<Trackable> updated) {
        this.session = session;
        this.camera = camera;
        this.timestamp = timestamp;
        this.updated = updated;
    }

    public Camera getCamera() { return camera; }

    public long getTimestamp() { return timestamp; }

    @SuppressWarnings("unchecked")
    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> filterType) {
        List<T> result = new ArrayList<>();
        for (Trackable t : updated) if (filterType.isInstance(t)) result.add((T) t);
        return result;
    }

    /**
     * Casts a ray from the camera through the screen point (pixels of the view the session draws into) and returns
     * the tracked planes it meets from their front side within their extents, nearest first.
     */
    public List<HitResult> hitTest(float xPx, float yPx) {
        int w = session.viewportWidth, h = session.viewportHeight;
        if (w <= 0 || h <= 0) return new ArrayList<>();
        float tanHalf = (float) Math.tan(Math.toRadians(Camera.VERTICAL_FOV_DEGREES / 2));
        float nx = 2f * xPx / w - 1f, ny = 1f - 2f * yPx / h;
        float[] dir = camera.getPose().rotateVector(new float[] {nx * tanHalf * w / h, ny * tanHalf, -1f});
        float[] origin = camera.getPose().getTranslation();
        return hitTest(origin, 0, dir, 0);
    }

    /** The same test for a ray given in world space. */
    public List<HitResult> hitTest(float[] origin3, int originOffset, float[] direction3, int directionOffset) {
        float ox = origin3[originOffset], oy = origin3[originOffset + 1], oz = origin3[originOffset + 2];
        float dx = direction3[directionOffset], dy = direction3[directionOffset + 1], dz = direction3[directionOffset + 2];
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= len; dy /= len; dz /= len;
        List<HitResult> hits = new ArrayList<>();
        for (Plane plane : session.getAllPlanes()) {
            if (plane.getTrackingState() != TrackingState.TRACKING) continue;
            float[] n = plane.normal();
            float denom = n[0] * dx + n[1] * dy + n[2] * dz;
            if (denom > -1e-6f) continue; // parallel, or seen from behind
            Pose c = plane.getCenterPose();
            float t = (n[0] * (c.tx() - ox) + n[1] * (c.ty() - oy) + n[2] * (c.tz() - oz)) / denom;
            if (t <= 0f) continue;
            Pose hitPose = new Pose(new float[] {ox + dx * t, oy + dy * t, oz + dz * t}, c.getRotationQuaternion());
            if (!plane.isPoseInPolygon(hitPose)) continue;
            hits.add(new HitResult(t, hitPose, plane));
        }
        Collections.sort(hits, (a, b) -> Float.compare(a.getDistance(), b.getDistance()));
        return hits;
    }
}

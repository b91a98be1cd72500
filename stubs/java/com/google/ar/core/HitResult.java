// Stand-in for ARCore's com.google.ar.core.HitResult: where a ray from the screen met a trackable.
package com.google.ar.core;

public class HitResult {
    private final float distance;
    private final Pose hitPose;
    private final Trackable trackable;

    HitResult(float distance, Pose hitPose, Trackable trackable) {
        this.distance = distance;
        this.hitPose = hitPose;
        this.trackable = trackable;
    }

    public float getDistance() { return distance; }

    public Pose getHitPose() { return hitPose; }

    public Trackable getTrackable() { return trackable; }

    public Anchor createAnchor() { return trackable.createAnchor(hitPose); }
}

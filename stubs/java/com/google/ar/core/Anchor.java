// Stand-in for ARCore's com.google.ar.core.Anchor: a fixed pose in the room, kept by the session until detached.
package com.google.ar.core;

public class Anchor {
    private final Session session;
    private final Pose pose;
    private TrackingState trackingState = TrackingState.TRACKING;

    Anchor(Session session, Pose pose) {
        this.session = session;
        this.pose = pose;
    }

    public Pose getPose() { return pose; }

    public TrackingState getTrackingState() { return trackingState; }

    public void detach() {
        trackingState = TrackingState.STOPPED;
        session.removeAnchor(this);
    }
}

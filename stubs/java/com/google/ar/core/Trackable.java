// Stand-in for ARCore's com.google.ar.core.Trackable: something the stand-in session has found in the room.
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();

    Anchor createAnchor(Pose pose);
}

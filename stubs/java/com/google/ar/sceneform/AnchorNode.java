// Stand-in for Sceneform's com.google.ar.sceneform.AnchorNode: a node held at an ARCore anchor's pose in the world.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

public class AnchorNode extends Node {
    private Anchor anchor;

    public AnchorNode() {}

    public AnchorNode(Anchor anchor) { setAnchor(anchor); }

    public Anchor getAnchor() { return anchor; }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
        followAnchor();
    }

    public boolean isTracking() { return anchor != null && anchor.getTrackingState() == TrackingState.TRACKING; }

    /**
     * Moves straight to the anchor's pose on every update, while Sceneform's AnchorNode by default
     * smooths the move over several frames.
     */
    private void followAnchor() {
        if (!isTracking()) return;
        Pose p = anchor.getPose();
        super.setWorldPosition(new Vector3(p.tx(), p.ty(), p.tz()));
        super.setWorldRotation(new Quaternion(p.qx(), p.qy(), p.qz(), p.qw()));
    }

    @Override
    public void onUpdate(FrameTime frameTime) { followAnchor(); }

    @Override
    public void setWorldPosition(Vector3 position) {
        if (anchor == null) super.setWorldPosition(position);
    }

    @Override
    public void setWorldRotation(Quaternion rotation) {
        if (anchor == null) super.setWorldRotation(rotation);
    }
}

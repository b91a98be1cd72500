// Stand-in for ARCore's com.google.ar.core.Plane: a rectangular surface (floor, wall, ceiling) of the stand-in room.
// The plane's local +Y is its normal; its extents lie along local X and Z around the centre pose.
package com.google.ar.core;

public class Plane implements Trackable {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    private final Session session;
    private final Type type;
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;
    TrackingState trackingState = TrackingState.PAUSED;

    Plane(Session session, Type type, Pose centerPose, float extentX, float extentZ) {
        this.session = session;
        this.type = type;
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public Type getType() { return type; }

    public Pose getCenterPose() { return centerPose; }

    public float getExtentX() { return extentX; }

    public float getExtentZ() { return extentZ; }

    @Override
    public TrackingState getTrackingState() { return trackingState; }

    /** True when the pose's position, seen from the plane, lies within its extents. */
    public boolean isPoseInPolygon(Pose pose) {
        float[] local = centerPose.inverse().transformPoint(pose.getTranslation());
        return Math.abs(local[0]) <= extentX / 2 && Math.abs(local[2]) <= extentZ / 2;
    }

    /** The plane's normal in world space. */
    float[] normal() { return centerPose.rotateVector(new float[] {0f, 1f, 0f}); }

    @Override
    public Anchor createAnchor(Pose pose) { return session.createAnchor(pose); }

    @Override
    public String toString() { return "Plane[" + type + " " + centerPose + " " + extentX + "x" + extentZ + "]"; }
}

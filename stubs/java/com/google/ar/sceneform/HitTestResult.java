// Stand-in for Sceneform's com.google.ar.sceneform.HitTestResult: the node a screen ray met (or none), and where.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;

public class HitTestResult {
    private Node node;
    private float distance = Float.MAX_VALUE;
    private final Vector3 point = new Vector3();

    public HitTestResult() {}

    HitTestResult(Node node, float distance, Vector3 point) {
        this.node = node;
        this.distance = distance;
        this.point.set(point);
    }

    public Node getNode() { return node; }

    public void setNode(Node node) { this.node = node; }

    public float getDistance() { return distance; }

    public Vector3 getPoint() { return new Vector3(point); }
}

// Stand-in for Sceneform's com.google.ar.sceneform.collision.Box: an axis-aligned box in a node's local space.
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

public class Box extends CollisionShape {
    private final Vector3 center = new Vector3();
    private final Vector3 size = new Vector3();

    /**
     * With no arguments the box here has zero size, unlike Sceneform, whose default box is one
     * unit on each side and centred on the origin.
     */
    public Box() {}

    public Box(Vector3 size) { this(size, Vector3.zero()); }

    public Box(Vector3 size, Vector3 center) {
        this.size.set(size);
        this.center.set(center);
    }

    public Vector3 getCenter() { return new Vector3(center); }

    public void setCenter(Vector3 c) { center.set(c); }

    public Vector3 getSize() { return new Vector3(size); }

    public void setSize(Vector3 s) { size.set(s); }

    /** Half the size. */
    public Vector3 getExtents() { return size.scaled(0.5f); }

    @Override
    public float rayIntersection(Vector3 o, Vector3 d) {
        Vector3 e = getExtents();
        float[] min = {center.x - e.x, center.y - e.y, center.z - e.z};
        float[] max = {center.x + e.x, center.y + e.y, center.z + e.z};
        float[] oo = {o.x, o.y, o.z};
        float[] dd = {d.x, d.y, d.z};
        float tNear = -Float.MAX_VALUE, tFar = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(dd[i]) < 1e-12f) {
                if (oo[i] < min[i] || oo[i] > max[i]) return -1f;
            } else {
                float t1 = (min[i] - oo[i]) / dd[i], t2 = (max[i] - oo[i]) / dd[i];
                tNear = Math.max(tNear, Math.min(t1, t2));
                tFar = Math.min(tFar, Math.max(t1, t2));
            }
        }
        if (tNear > tFar || tFar < 0) return -1f;
        return Math.max(tNear, 0f);
    }

    @Override
    public Box makeCopy() { return new Box(size, center); }
}

// Stand-in for Sceneform's com.google.ar.sceneform.collision.CollisionShape: a node's shape for hit tests.
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

public abstract class CollisionShape {
    /** Distance along the ray (in the ray's own space) to where it enters the shape, or -1 if it misses. */
    public abstract float rayIntersection(Vector3 origin, Vector3 direction);

    public abstract CollisionShape makeCopy();
}

// Stand-in for Sceneform's com.google.ar.sceneform.collision.Ray: an origin and a unit direction.
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

public class Ray {
    private final Vector3 origin;
    private final Vector3 direction;

    public Ray() { this(Vector3.zero(), Vector3.forward()); }

    public Ray(Vector3 origin, Vector3 direction) {
        this.origin = new Vector3(origin);
        this.direction = direction.normalized();
    }

    public Vector3 getOrigin() { return new Vector3(origin); }

    public Vector3 getDirection() { return new Vector3(direction); }

    public Vector3 getPoint(float distance) { return Vector3.add(origin, direction.scaled(distance)); }
}

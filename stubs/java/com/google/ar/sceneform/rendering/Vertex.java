// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Vertex: one vertex of a RenderableDefinition.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.math.Vector3;

public class Vertex {
    public static final class UvCoordinate {
        public float x;
        public float y;

        public UvCoordinate(float x, float y) { this.x = x; this.y = y; }
    }

    private final Vector3 position;
    private final Vector3 normal;
    private final UvCoordinate uvCoordinate;
    private final Color color;

    private Vertex(Builder b) {
        position = b.position;
        normal = b.normal;
        uvCoordinate = b.uv;
        color = b.color;
    }

    public Vector3 getPosition() { return position; }

    public Vector3 getNormal() { return normal; }

    public UvCoordinate getUvCoordinate() { return uvCoordinate; }

    public Color getColor() { return color; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Vector3 position = Vector3.zero();
        private Vector3 normal;
        private UvCoordinate uv;
        private Color color;

        public Builder setPosition(Vector3 position) { this.position = new Vector3(position); return this; }

        public Builder setNormal(Vector3 normal) { this.normal = normal == null ? null : new Vector3(normal); return this; }

        public Builder setUvCoordinate(UvCoordinate uv) { this.uv = uv; return this; }

        public Builder setColor(Color color) { this.color = color; return this; }

        public Vertex build() { return new Vertex(this); }
    }
}

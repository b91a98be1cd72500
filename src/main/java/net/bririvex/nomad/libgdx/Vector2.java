package net.bririvex.nomad.libgdx;

/**
 * A 2D point or vector with float coordinates, the point type of the redline spline.
 */
public class Vector2 {
    public float x;
    public float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2 set(Vector2 v) {
        return set(v.x, v.y);
    }

    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public float dst2(Vector2 v) {
        float dx = v.x - x, dy = v.y - y;
        return dx * dx + dy * dy;
    }

    public float dst(Vector2 v) {
        return (float) Math.sqrt(dst2(v));
    }
}

// Stand-in for Sceneform's com.google.ar.sceneform.math.Vector3 (the AR renderer's 3-vector), written from the app's calls.
package com.google.ar.sceneform.math;

public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {}

    public Vector3(float x, float y, float z) { set(x, y, z); }

    public Vector3(Vector3 v) { set(v); }

    public void set(Vector3 v) { set(v.x, v.y, v.z); }

    public void set(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public float lengthSquared() { return x * x + y * y + z * z; }

    public float length() { return (float) Math.sqrt(lengthSquared()); }

    public Vector3 scaled(float a) { return new Vector3(x * a, y * a, z * a); }

    public Vector3 negated() { return new Vector3(-x, -y, -z); }

    public Vector3 normalized() {
        float l = length();
        return l < 1e-12f ? zero() : scaled(1f / l);
    }

    public static Vector3 add(Vector3 a, Vector3 b) { return new Vector3(a.x + b.x, a.y + b.y, a.z + b.z); }

    public static Vector3 subtract(Vector3 a, Vector3 b) { return new Vector3(a.x - b.x, a.y - b.y, a.z - b.z); }

    public static float dot(Vector3 a, Vector3 b) { return a.x * b.x + a.y * b.y + a.z * b.z; }

    public static Vector3 cross(Vector3 a, Vector3 b) {
        return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    public static Vector3 lerp(Vector3 a, Vector3 b, float t) {
        return new Vector3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
    }

    public static float angleBetweenVectors(Vector3 a, Vector3 b) {
        float d = a.length() * b.length();
        if (d < 1e-12f) return 0f;
        return (float) Math.toDegrees(Math.acos(MathHelper.clamp(dot(a, b) / d, -1f, 1f)));
    }

    public static boolean equals(Vector3 a, Vector3 b) { return subtract(a, b).lengthSquared() < 1e-10f; }

    public static Vector3 zero() { return new Vector3(); }
    public static Vector3 one() { return new Vector3(1f, 1f, 1f); }
    public static Vector3 up() { return new Vector3(0f, 1f, 0f); }
    public static Vector3 down() { return new Vector3(0f, -1f, 0f); }
    public static Vector3 left() { return new Vector3(-1f, 0f, 0f); }
    public static Vector3 right() { return new Vector3(1f, 0f, 0f); }
    public static Vector3 forward() { return new Vector3(0f, 0f, -1f); }
    public static Vector3 back() { return new Vector3(0f, 0f, 1f); }

    @Override
    public boolean equals(Object o) { return o instanceof Vector3 && equals(this, (Vector3) o); }

    @Override
    public int hashCode() { return 31 * (31 * Float.floatToIntBits(x) + Float.floatToIntBits(y)) + Float.floatToIntBits(z); }

    @Override
    public String toString() { return "[x=" + x + ", y=" + y + ", z=" + z + "]"; }
}

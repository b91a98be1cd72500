// Stand-in for Sceneform's com.google.ar.sceneform.math.Quaternion (rotations), written from the app's calls.
package com.google.ar.sceneform.math;

public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternion() {}

    public Quaternion(float x, float y, float z, float w) { set(x, y, z, w); }

    public Quaternion(Quaternion q) { set(q.x, q.y, q.z, q.w); }

    /** A rotation of {@code degrees} about {@code axis}. */
    public Quaternion(Vector3 axis, float degrees) { set(axisAngle(axis, degrees)); }

    public void set(Quaternion q) { set(q.x, q.y, q.z, q.w); }

    public void set(float x, float y, float z, float w) { this.x = x; this.y = y; this.z = z; this.w = w; }

    public Quaternion normalized() {
        float l = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (l < 1e-12f) return identity();
        return new Quaternion(x / l, y / l, z / l, w / l);
    }

    public Quaternion inverted() { return new Quaternion(-x, -y, -z, w); }

    public static Quaternion identity() { return new Quaternion(); }

    public static Quaternion axisAngle(Vector3 axis, float degrees) {
        Vector3 n = axis.normalized();
        double half = Math.toRadians(degrees) / 2;
        float s = (float) Math.sin(half);
        return new Quaternion(n.x * s, n.y * s, n.z * s, (float) Math.cos(half));
    }

    public static Quaternion multiply(Quaternion a, Quaternion b) {
        return new Quaternion(
                a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
                a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
                a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w,
                a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z);
    }

    public static Vector3 rotateVector(Quaternion q, Vector3 v) {
        Quaternion p = multiply(multiply(q, new Quaternion(v.x, v.y, v.z, 0f)), q.inverted());
        return new Vector3(p.x, p.y, p.z);
    }

    /** Rotation applying Z, then X, then Y (degrees), as Sceneform's eulerAngles does. */
    public static Quaternion eulerAngles(Vector3 degrees) {
        Quaternion qx = axisAngle(Vector3.right(), degrees.x);
        Quaternion qy = axisAngle(Vector3.up(), degrees.y);
        Quaternion qz = axisAngle(Vector3.back(), degrees.z);
        return multiply(multiply(qy, qx), qz);
    }

    /** The rotation that turns -Z (forward) to {@code forward}, keeping {@code up} as close to +Y as it can. */
    public static Quaternion lookRotation(Vector3 forward, Vector3 up) {
        Vector3 f = forward.normalized();
        Vector3 r = Vector3.cross(up, f.negated()).normalized();
        if (r.lengthSquared() < 1e-12f) return rotationBetweenVectors(Vector3.forward(), f);
        Vector3 u = Vector3.cross(f.negated(), r);
        Matrix m = new Matrix();
        m.data[0] = r.x; m.data[1] = r.y; m.data[2] = r.z;
        m.data[4] = u.x; m.data[5] = u.y; m.data[6] = u.z;
        m.data[8] = -f.x; m.data[9] = -f.y; m.data[10] = -f.z;
        return m.extractQuaternion();
    }

    public static Quaternion rotationBetweenVectors(Vector3 start, Vector3 end) {
        Vector3 a = start.normalized();
        Vector3 b = end.normalized();
        float d = Vector3.dot(a, b);
        if (d < -0.999999f) {
            Vector3 axis = Vector3.cross(Vector3.right(), a);
            if (axis.lengthSquared() < 1e-6f) axis = Vector3.cross(Vector3.up(), a);
            return axisAngle(axis, 180f);
        }
        Vector3 c = Vector3.cross(a, b);
        return new Quaternion(c.x, c.y, c.z, 1f + d).normalized();
    }

    /**
     * This is always a normalised straight-line blend of the components. Sceneform's slerp follows
     * the arc, so in-between results differ unless t is 0 or 1 or the two rotations are close.
     */
    public static Quaternion slerp(Quaternion a, Quaternion b, float t) {
        float d = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;
        Quaternion c = d < 0 ? new Quaternion(-b.x, -b.y, -b.z, -b.w) : b;
        return new Quaternion(a.x + (c.x - a.x) * t, a.y + (c.y - a.y) * t, a.z + (c.z - a.z) * t, a.w + (c.w - a.w) * t).normalized();
    }

    public static boolean equals(Quaternion a, Quaternion b) {
        float d = Math.abs(a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w);
        return Math.abs(1f - d) < 1e-5f;
    }

    @Override
    public boolean equals(Object o) { return o instanceof Quaternion && equals(this, (Quaternion) o); }

    @Override
    public int hashCode() {
        return 31 * (31 * (31 * Float.floatToIntBits(x) + Float.floatToIntBits(y)) + Float.floatToIntBits(z)) + Float.floatToIntBits(w);
    }

    @Override
    public String toString() { return "[x=" + x + ", y=" + y + ", z=" + z + ", w=" + w + "]"; }
}

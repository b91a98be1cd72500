// Stand-in for ARCore's com.google.ar.core.Pose (a rigid transform: translation and rotation quaternion), written from the app's calls.
package com.google.ar.core;

/**
 * Only the members the app calls are here. ARCore's Pose also has axis getters, interpolation,
 * rotation factories and array-offset overloads of rotateVector and transformPoint.
 */
public class Pose {
    public static final Pose IDENTITY = new Pose(new float[] {0f, 0f, 0f}, new float[] {0f, 0f, 0f, 1f});

    private final float[] t = new float[3];
    private final float[] q = new float[4];

    public Pose(float[] translation, float[] rotation) {
        System.arraycopy(translation, 0, t, 0, 3);
        float l = (float) Math.sqrt(rotation[0] * rotation[0] + rotation[1] * rotation[1] + rotation[2] * rotation[2] + rotation[3] * rotation[3]);
        if (l == 0f) { q[3] = 1f; } else { for (int i = 0; i < 4; i++) q[i] = rotation[i] / l; }
    }

    public static Pose makeTranslation(float x, float y, float z) { return new Pose(new float[] {x, y, z}, new float[] {0f, 0f, 0f, 1f}); }

    public float tx() { return t[0]; }
    public float ty() { return t[1]; }
    public float tz() { return t[2]; }
    public float qx() { return q[0]; }
    public float qy() { return q[1]; }
    public float qz() { return q[2]; }
    public float qw() { return q[3]; }

    public float[] getTranslation() { return t.clone(); }
    public float[] getRotationQuaternion() { return q.clone(); }

    /** This pose's rotation applied to a vector. */
    public float[] rotateVector(float[] v) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        // v' = v + 2w(q x v) + 2 q x (q x v)
        float cx = y * v[2] - z * v[1], cy = z * v[0] - x * v[2], cz = x * v[1] - y * v[0];
        float ccx = y * cz - z * cy, ccy = z * cx - x * cz, ccz = x * cy - y * cx;
        return new float[] {v[0] + 2 * (w * cx + ccx), v[1] + 2 * (w * cy + ccy), v[2] + 2 * (w * cz + ccz)};
    }

    public float[] transformPoint(float[] p) {
        float[] r = rotateVector(p);
        return new float[] {r[0] + t[0], r[1] + t[1], r[2] + t[2]};
    }

    public Pose inverse() {
        Pose inv = new Pose(new float[3], new float[] {-q[0], -q[1], -q[2], q[3]});
        float[] nt = inv.rotateVector(t);
        return new Pose(new float[] {-nt[0], -nt[1], -nt[2]}, inv.q);
    }

    /** this * other: other applied first. */
    public Pose compose(Pose other) {
        float[] a = q, b = other.q;
        float[] r = {
            a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
            a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
            a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
            a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
        return new Pose(transformPoint(other.t), r);
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "t:[%.3f, %.3f, %.3f], q:[%.2f, %.2f, %.2f, %.2f]", t[0], t[1], t[2], q[0], q[1], q[2], q[3]);
    }
}

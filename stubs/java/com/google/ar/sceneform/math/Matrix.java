// Stand-in for Sceneform's com.google.ar.sceneform.math.Matrix: a 4x4 matrix in column-major order, written from the app's calls.
package com.google.ar.sceneform.math;

import java.util.Arrays;

public class Matrix {
    public final float[] data = new float[16];

    public Matrix() { makeIdentity(); }

    public Matrix(float[] values) { set(values); }

    public void set(float[] values) {
        if (values == null || values.length < 16) throw new IllegalArgumentException("Matrix needs 16 values");
        System.arraycopy(values, 0, data, 0, 16);
    }

    public void set(Matrix m) { set(m.data); }

    public void makeIdentity() {
        Arrays.fill(data, 0f);
        data[0] = data[5] = data[10] = data[15] = 1f;
    }

    /** A transform that scales, then rotates, then translates. */
    public void makeTrs(Vector3 translation, Quaternion rotation, Vector3 scale) {
        Quaternion q = rotation.normalized();
        float xx = q.x * q.x, yy = q.y * q.y, zz = q.z * q.z;
        float xy = q.x * q.y, xz = q.x * q.z, yz = q.y * q.z;
        float wx = q.w * q.x, wy = q.w * q.y, wz = q.w * q.z;
        data[0] = (1 - 2 * (yy + zz)) * scale.x;
        data[1] = 2 * (xy + wz) * scale.x;
        data[2] = 2 * (xz - wy) * scale.x;
        data[3] = 0;
        data[4] = 2 * (xy - wz) * scale.y;
        data[5] = (1 - 2 * (xx + zz)) * scale.y;
        data[6] = 2 * (yz + wx) * scale.y;
        data[7] = 0;
        data[8] = 2 * (xz + wy) * scale.z;
        data[9] = 2 * (yz - wx) * scale.z;
        data[10] = (1 - 2 * (xx + yy)) * scale.z;
        data[11] = 0;
        data[12] = translation.x;
        data[13] = translation.y;
        data[14] = translation.z;
        data[15] = 1;
    }

    public Vector3 extractTranslation() { return new Vector3(data[12], data[13], data[14]); }

    public Vector3 extractScale() {
        return new Vector3(new Vector3(data[0], data[1], data[2]).length(),
                new Vector3(data[4], data[5], data[6]).length(),
                new Vector3(data[8], data[9], data[10]).length());
    }

    /** The rotation part, with the scale of each axis taken out. */
    public Quaternion extractQuaternion() {
        Vector3 s = extractScale();
        float m00 = data[0] / nz(s.x), m10 = data[1] / nz(s.x), m20 = data[2] / nz(s.x);
        float m01 = data[4] / nz(s.y), m11 = data[5] / nz(s.y), m21 = data[6] / nz(s.y);
        float m02 = data[8] / nz(s.z), m12 = data[9] / nz(s.z), m22 = data[10] / nz(s.z);
        float trace = m00 + m11 + m22;
        Quaternion q;
        if (trace > 0) {
            float t = (float) Math.sqrt(trace + 1f) * 2f;
            q = new Quaternion((m21 - m12) / t, (m02 - m20) / t, (m10 - m01) / t, 0.25f * t);
        } else if (m00 > m11 && m00 > m22) {
            float t = (float) Math.sqrt(1f + m00 - m11 - m22) * 2f;
            q = new Quaternion(0.25f * t, (m01 + m10) / t, (m02 + m20) / t, (m21 - m12) / t);
        } else if (m11 > m22) {
            float t = (float) Math.sqrt(1f + m11 - m00 - m22) * 2f;
            q = new Quaternion((m01 + m10) / t, 0.25f * t, (m12 + m21) / t, (m02 - m20) / t);
        } else {
            float t = (float) Math.sqrt(1f + m22 - m00 - m11) * 2f;
            q = new Quaternion((m02 + m20) / t, (m12 + m21) / t, 0.25f * t, (m10 - m01) / t);
        }
        return q.normalized();
    }

    private static float nz(float v) { return Math.abs(v) < 1e-12f ? 1f : v; }

    public Vector3 transformPoint(Vector3 p) {
        float w = data[3] * p.x + data[7] * p.y + data[11] * p.z + data[15];
        Vector3 r = new Vector3(
                data[0] * p.x + data[4] * p.y + data[8] * p.z + data[12],
                data[1] * p.x + data[5] * p.y + data[9] * p.z + data[13],
                data[2] * p.x + data[6] * p.y + data[10] * p.z + data[14]);
        return (w != 0f && w != 1f) ? r.scaled(1f / w) : r;
    }

    public Vector3 transformDirection(Vector3 d) {
        return new Vector3(
                data[0] * d.x + data[4] * d.y + data[8] * d.z,
                data[1] * d.x + data[5] * d.y + data[9] * d.z,
                data[2] * d.x + data[6] * d.y + data[10] * d.z);
    }

    /** dest = lhs * rhs (rhs applied first). */
    public static void multiply(Matrix lhs, Matrix rhs, Matrix dest) {
        float[] r = new float[16];
        for (int c = 0; c < 4; c++) {
            for (int row = 0; row < 4; row++) {
                float s = 0;
                for (int k = 0; k < 4; k++) s += lhs.data[k * 4 + row] * rhs.data[c * 4 + k];
                r[c * 4 + row] = s;
            }
        }
        dest.set(r);
    }

    /** Writes the inverse of {@code matrix} into {@code dest}; false (and dest untouched) if it has none. */
    public static boolean invert(Matrix matrix, Matrix dest) {
        float[] m = matrix.data;
        float[] inv = new float[16];
        inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15] + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
        inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15] - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
        inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15] + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
        inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14] - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
        inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15] - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
        inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15] + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
        inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15] - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
        inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14] + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
        inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15] + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
        inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15] - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
        inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15] + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
        inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14] - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
        inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11] - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
        inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11] + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
        inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11] - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
        inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10] + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
        float det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
        if (det == 0f) return false;
        for (int i = 0; i < 16; i++) inv[i] /= det;
        dest.set(inv);
        return true;
    }

    public static boolean equals(Matrix a, Matrix b) {
        for (int i = 0; i < 16; i++) if (Math.abs(a.data[i] - b.data[i]) > 1e-5f) return false;
        return true;
    }

    @Override
    public boolean equals(Object o) { return o instanceof Matrix && equals(this, (Matrix) o); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() { return Arrays.toString(data); }
}

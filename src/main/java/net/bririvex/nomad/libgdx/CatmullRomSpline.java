package net.bririvex.nomad.libgdx;

/**
 * A uniform Catmull-Rom spline through control points. The curve passes through every point but
 * the first and last, which only shape the ends (unless continuous, where the points wrap round).
 * t runs from 0 to 1 over the whole curve, each span getting an equal share.
 */
public class CatmullRomSpline<T extends Vector2> implements Path<T> {
    private static final int SAMPLES_PER_SPAN = 32;

    private Vector2[] fPoints = new Vector2[0];
    private boolean fContinuous;
    private int fSpanCount;

    public CatmullRomSpline() {
    }

    public CatmullRomSpline(T[] controlPoints, boolean continuous) {
        set(controlPoints, continuous);
    }

    public CatmullRomSpline<T> set(T[] controlPoints, boolean continuous) {
        fPoints = controlPoints.clone();
        fContinuous = continuous;
        fSpanCount = continuous ? controlPoints.length : Math.max(0, controlPoints.length - 3);
        return this;
    }

    private Vector2 point(int i) {
        int n = fPoints.length;
        return fPoints[fContinuous ? ((i % n) + n) % n : Math.max(0, Math.min(n - 1, i))];
    }

    /** The span holding t and the position u (0..1) in it, as {span, u}. */
    private float[] span(float t) {
        float u = t * fSpanCount;
        int span = Math.max(0, Math.min(fSpanCount - 1, (int) Math.floor(u)));
        return new float[]{span, u - span};
    }

    @Override
    public T valueAt(T out, float t) {
        if (fPoints.length == 0) return out;
        if (fSpanCount == 0) {
            out.set(point(fPoints.length > 2 ? 1 : 0));
            return out;
        }
        float[] s = span(t);
        // The span from point i+1 to point i+2 (continuous: from point i to point i+1).
        int i = (int) s[0] - (fContinuous ? 1 : 0);
        float u = s[1], u2 = u * u, u3 = u2 * u;
        Vector2 p0 = point(i), p1 = point(i + 1), p2 = point(i + 2), p3 = point(i + 3);
        out.x = 0.5f * (2 * p1.x + (-p0.x + p2.x) * u + (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * u2
                + (-p0.x + 3 * p1.x - 3 * p2.x + p3.x) * u3);
        out.y = 0.5f * (2 * p1.y + (-p0.y + p2.y) * u + (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * u2
                + (-p0.y + 3 * p1.y - 3 * p2.y + p3.y) * u3);
        return out;
    }

    @Override
    public T derivativeAt(T out, float t) {
        if (fSpanCount == 0) {
            out.set(0, 0);
            return out;
        }
        float[] s = span(t);
        int i = (int) s[0] - (fContinuous ? 1 : 0);
        float u = s[1], u2 = u * u;
        Vector2 p0 = point(i), p1 = point(i + 1), p2 = point(i + 2), p3 = point(i + 3);
        // d/dt = d/du * spanCount
        out.x = 0.5f * fSpanCount * ((-p0.x + p2.x) + 2 * (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * u
                + 3 * (-p0.x + 3 * p1.x - 3 * p2.x + p3.x) * u2);
        out.y = 0.5f * fSpanCount * ((-p0.y + p2.y) + 2 * (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * u
                + 3 * (-p0.y + 3 * p1.y - 3 * p2.y + p3.y) * u2);
        return out;
    }

    /** The t of the curve point nearest to in. */
    @Override
    public float locate(T in) {
        return approximate(in);
    }

    /** The t of the curve point nearest to in, found by sampling the curve. */
    @Override
    public float approximate(T in) {
        int samples = Math.max(1, fSpanCount * SAMPLES_PER_SPAN);
        Vector2 tmp = new Vector2();
        float bestT = 0, best = Float.MAX_VALUE;
        for (int k = 0; k <= samples; k++) {
            float t = k / (float) samples;
            @SuppressWarnings("unchecked") T p = valueAt((T) tmp, t);
            float d = p.dst2(in);
            if (d < best) {
                best = d;
                bestT = t;
            }
        }
        return bestT;
    }

    /** The curve's length, measured along samples + 1 points. */
    @Override
    public float approxLength(int samples) {
        Vector2 previous = new Vector2(), current = new Vector2();
        float length = 0;
        valueAt(cast(previous), 0);
        for (int k = 1; k <= samples; k++) {
            valueAt(cast(current), k / (float) samples);
            length += previous.dst(current);
            previous.set(current);
        }
        return length;
    }

    @SuppressWarnings("unchecked")
    private T cast(Vector2 v) {
        return (T) v;
    }
}

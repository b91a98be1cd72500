/*
 * Static 2D vector helpers over android PointF, plus distance tests against segments, ellipses and
 * rectangles. Most methods write into a caller-supplied result point and return it, so calls can
 * be chained, and an input can be passed again as the result, as pointByAngle does with mult.
 * Angles from calcAng180 are degrees in (-180, 180]. relativeCoords combines calcAng180 and
 * pointByAngle to express a point in a frame along a segment, and ptOnLine and ptPerpLine build on
 * it. pointTransform reuses one static buffer across calls.
 */
package net.bririvex.vwcommon.utils;

import android.graphics.Matrix;
import android.graphics.PointF;

/*
 Collection of tools to work with 2D points
 */
public class PointMath {

    /**
     * Holds x and y for pointTransform before and after Matrix.mapPoints.
     */
    private static float[] pointTransform = new float[2];

    public static final double kEpsilon = 1e-15;
    public static final double DEGREES_PER_PIXEL = 3.6;

    // return a point from an angle
    public static PointF pointByAngle(PointF pt, float ang) {
        // ang is in radians here, so the result is a unit vector; ang 0 gives (1, 0).
        pt.x = (float) Math.cos(ang);
        pt.y = (float) Math.sin(ang);
        return pt;
    }

    /**
     * This overload takes degrees, converts them, then scales the unit vector; 90 degrees with
     * magn 2 gives about (0, 2).
     */
    public static PointF pointByAngle(PointF pt, float ang, float magn) {
        // degrees to radians
        ang *= 0.017453292f;
        pointByAngle(pt, ang);
        PointMath.mult(pt, pt, magn);
        return pt;
    }

    // vector arithmetic
    public static PointF add(PointF result, PointF v1, PointF v2) {

        result.x = v1.x + v2.x;
        result.y = v1.y + v2.y;
        return result;
    }

    public static PointF subtract(PointF result, PointF v1, PointF v2) {

        result.x = v1.x - v2.x;
        result.y = v1.y - v2.y;
        return result;
    }

    public static PointF mult(PointF result, PointF v1, float skalar) {
        result.x = v1.x * skalar;
        result.y = v1.y * skalar;
        return result;
    }

    public static PointF div(PointF result, PointF v1, float skalar) {

        result.x = v1.x / skalar;
        result.y = v1.y / skalar;
        return result;
    }

    public static PointF negative(PointF result, PointF v) {
        result.x = -v.x;
        result.y = -v.y;
        return result;
    }

    public static float magnitude(PointF v) {

        return (float) Math.sqrt(v.x * v.x + v.y * v.y);
    }

    // Perpendicular vector, 90 degree clockwise rotation:
    public static PointF perp(PointF result, PointF v) {

        // Maps (x, y) to (y, -x); (1, 0) becomes (0, -1).
        result.x = v.y;
        result.y = -v.x;
        return result;
    }

    public static PointF normalize(PointF result, PointF v) {

        float mag = magnitude(v);
        // A zero-length vector leaves result unwritten, so it keeps whatever it held before.
        if (mag > 0.0f) {
            result.x = v.x / mag;
            result.y = v.y / mag;
        }
        return result;
    }

    /*
 checks whether two points are closer to each other than eps
 */
    public static boolean equals(PointF ptA, PointF ptB, double eps) {

        float dx, dy;

        dx = (ptA.x - ptB.x);
        dy = (ptA.y - ptB.y);

        // Squared distances are compared, so no square root is needed; the test is strict, so
        // points exactly eps apart are not equal.
        return ((dx * dx + dy * dy) < (eps * eps));
    }


    // distance between argument vectors
    public static float distance(PointF ptA, PointF ptB) {

        float xd, yd;

        xd = ptB.x - ptA.x;
        yd = ptB.y - ptA.y;

        return (float) (Math.sqrt(xd * xd + yd * yd));
    }


    // squared distance between argument vectors
    public static float distanceSquare(PointF ptA, PointF ptB) {

        float xd, yd;

        xd = ptB.x - ptA.x;
        yd = ptB.y - ptA.y;

        return (xd * xd + yd * yd);
    }


    // point P on line
    public static boolean ptOnLine(PointF pt, PointF p1, PointF p2, double eps) {
        boolean result = false;
        PointF ptA = new PointF();

        // The length p1 to p2 equals the length p1 to pt plus pt to p2 only when pt lies between
        // them on the segment; ptA is scratch, overwritten by each subtract.
        if (Math.abs(magnitude(subtract(ptA, p2, p1)) - ((double) magnitude(subtract(ptA, pt, p1)) + magnitude(subtract(ptA, p2, pt)))) < eps) {
            relativeCoords(ptA, pt, p1, p2);
            // ptA.y is the offset of pt from the line, which must also be under eps.
            if ((ptA.y >= 0.0f ? ptA.y : -ptA.y) < eps) {
                result = true;
            }
        }
        return (result);

    }


    /**
     * Projects ptA onto the line through ptB1 and ptB2; with B1 (0,0), B2 (10,0) and A (3,4),
     * relativeCoords gives x = 3, so the result is B1 plus 3 units along the unit direction,
     * (3,0). If ptB1 equals ptB2, normalize leaves a zero direction and the result is ptB1.
     */
    public static PointF ptPerpLine(PointF ptR, PointF ptA, PointF ptB1, PointF ptB2) {
        float d = 0;

        d = PointMath.relativeCoords(ptR, ptA, ptB1, ptB2).x;

        PointMath.subtract(ptR, ptB2, ptB1);
        PointMath.normalize(ptR, ptR);
        PointMath.mult(ptR, ptR, d);
        PointMath.add(ptR, ptB1, ptR);
        return ptR;
    }


    /**
     * Rotates ptA - ptB1 by minus the angle of ptB2 - ptB1, keeping its length, so x is the
     * distance along the line and y the signed offset from it; A (3,4) against (0,0) to (10,0)
     * gives 53.13 - 0 degrees at length 5, which is (3,4) again.
     */
    public static PointF relativeCoords(PointF ptR, PointF ptA, PointF ptB1, PointF ptB2) {
        float a = 0, m = 0;

        subtract(ptR, ptA, ptB1);
        a = calcAng180(ptR);
        m = magnitude(ptR);
        subtract(ptR, ptB2, ptB1);
        a -= calcAng180(ptR);
        pointByAngle(ptR, a, m);
        return (ptR);
    }


    public static float calcAng180(PointF pt) {
        float mag = 0;
        float cs = 0;
        float result = 0;

        mag = magnitude(pt);
        // cs is the cosine of the angle to the +x axis; a zero-length vector gives 0.
        cs = (Math.abs(mag) < kEpsilon) ? 0 : dotProduct(pt, new PointF(1, 0)) / mag;
        // cs 0 takes the else branch: 90 when y > 0, otherwise -90, so (0,0) gives -90.
        if (cs != 0) {
            // 57.29577951308232 degrees per radian
            result = (float) (57.29577951308232 * Math.atan((float) Math.sqrt(1 - cs * cs) / cs));
            // (-1,1) gives -45 + 180 = 135; (-1,-1) gives -(-45 + 180) = -135; (-1,0) gives 0,
            // then 180.
            if ((pt.x) < 0) {
                if ((pt.y) > 0)
                    result += 180;
                else if ((pt.y) < 0)
                    result = -(result + 180);
                if (result == 0)
                    result = 180;
            } else if ((pt.x) > 0) {
                if ((pt.y) < 0)
                    result = -result;
            }

        } else
            result = ((pt.y) > 0) ? 90 : -90;

        return (result);
    }


    public static float calcAng360(PointF pt) {
        float ang = 0;

        ang = calcAng180(pt);
        // -90 becomes 270, giving [0, 360).
        return (ang < 0) ? (ang + 360) : ang;
    }


    public static float calcAng180Abs(PointF pt) {
        float ang = 0;

        ang = calcAng180(pt);
        return (ang >= 0) ? ang : -ang;
    }

    public static void pointTransform(PointF pt, Matrix m) {
        pointTransform[0] = pt.x;
        pointTransform[1] = pt.y;

        m.mapPoints(pointTransform);

        pt.x = pointTransform[0];
        pt.y = pointTransform[1];
    }

    public static float crossProductMagnitude(PointF v1, PointF v2) {
        // The z part of the 3D cross product, positive when v2 lies counterclockwise of v1 in y-up
        // axes.
        return v1.x * v2.y - v1.y * v2.x;
    }

    public static float dotProduct(PointF v1, PointF v2) {
        return v1.x * v2.x + v1.y * v2.y;
    }

    public static boolean isPointOnTheRightOfVector(PointF point, PointF start) {
        PointF vn = new PointF(start.x, start.y);
        perp(vn, vn);
        // Points on the line, with a dot product near zero, count as right.
        return !(dotProduct(vn, point) < -kEpsilon);
    }

    /**
     * Dot product of p2 - p1 and p3 - p2 in double; it is positive when the path p1, p2, p3 turns
     * by less than 90 degrees at p2.
     */
    public static double dotProduct(PointF p1, PointF p2, PointF p3) {
        final double[] vectorA = new double[2];
        final double[] vectorB = new double[2];
        final double[] A = {p1.x, p1.y};
        final double[] B = {p2.x, p2.y};
        final double[] C = {p3.x, p3.y};
        vectorA[0] = B[0] - A[0];
        vectorA[1] = B[1] - A[1];
        vectorB[0] = C[0] - B[0];
        vectorB[1] = C[1] - B[1];
        double dotProduct = vectorA[0] * vectorB[0] + vectorA[1] * vectorB[1];
        return dotProduct;
    }

    //cross product of vector
    public static double crossProduct(PointF p1, PointF p2, PointF p3) {
        // Cross product of p2 - p1 and p3 - p1, twice the signed area of the triangle.
        final double[] vectorA = new double[2];
        final double[] vectorB = new double[2];
        final double[] A = {p1.x, p1.y};
        final double[] B = {p2.x, p2.y};
        final double[] C = {p3.x, p3.y};
        vectorA[0] = B[0] - A[0];
        vectorA[1] = B[1] - A[1];
        vectorB[0] = C[0] - A[0];
        vectorB[1] = C[1] - A[1];
        double crossProduct = vectorA[0] * vectorB[1] - vectorA[1] * vectorB[0];
        return crossProduct;
    }

    //distance point to Segment
    public static double pointToSegmentDistance(PointF aPoint, PointF aStartPoint, PointF aEndPoint) {

        double dist = crossProduct(aPoint, aStartPoint, aEndPoint) / PointMath.distance(aPoint, aStartPoint);
        if (dotProduct(aPoint, aStartPoint, aEndPoint) > 0) {
            dist = PointMath.distance(aStartPoint, aEndPoint);
        } else if (dotProduct(aStartPoint, aPoint, aEndPoint) > 0) {
            dist = PointMath.distance(aPoint, aEndPoint);
        } else {
            dist = Math.abs(dist);
        }
        return dist;
    }

    public static double pointToEllipseDistance(float pX, float pY, float eRX, float eRY, float eCX, float eCY) {
        //points check, evenly spaced over the full ellipse
        double min = java.lang.Double.MAX_VALUE;
        // Samples cover the full ellipse, and their number is the mean radius times DEGREES_PER_PIXEL.
        // Radii 20 and 30 give 90 samples, 4 degrees apart. Radii summing to zero or less return
        // Double.MAX_VALUE.
        int stroke = (int) ((eRX + eRY) / 2 * DEGREES_PER_PIXEL);
        for (int i = 0; i < stroke; i++) {
            double angle = i * 2 * Math.PI / stroke;
            float x = (float) (eCX + eRX * Math.cos(angle));
            float y = (float) (eCY + eRY * Math.sin(angle));
            x -= pX;
            y -= pY;
            // The minimum is over the samples only, so the result can exceed the true distance by
            // up to about half the sample spacing.
            double dist = Math.sqrt(x * x + y * y);
            if (dist < min)
                min = dist;

        }
        return min;
    }

    public static double pointToRectDistance(float pX, float pY, float eCX, float eCY, float eW, float eH) {
        // Each edge is treated as an infinite line; center (0,0), size 10 by 4 and point (2,0)
        // give min(|2 - 5|, |0 - 2|) = 2.
        return Math.min(Math.abs(Math.abs(pX - eCX) - (eW / 2)), Math.abs(Math.abs(pY - eCY) - (eH / 2)));
    }
}

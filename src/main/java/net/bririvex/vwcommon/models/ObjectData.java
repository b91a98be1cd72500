/*
 * Keeps a list of vertices and snaps a query point onto the first vertex close enough to it.
 */
package net.bririvex.vwcommon.models;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import net.bririvex.vwcommon.utils.PointMath;

public class ObjectData {
    private List<VertexData> farrVertices = new ArrayList<>();

    /**
     * Tolerance passed to PointMath.equals when comparing points.
     */
    private static final float kFindNearEpsilon = 5.0f;

    /**
     * Scans in list order. On the first match it overwrites p with that vertex's coordinates and
     * returns true; otherwise p is left unchanged and the method returns false.
     */
    public boolean findNear(PointF p) {
        for (VertexData v : farrVertices) {
            PointF clientP = v.getPoint();
            if (PointMath.equals(clientP, p, kFindNearEpsilon)) {
                p.x = clientP.x; p.y = clientP.y;
                return true;
            }
        }
        return false;
    }

}

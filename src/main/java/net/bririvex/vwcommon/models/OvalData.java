/*
 * An axis-aligned ellipse read from XML as a center and two radii. It supports a hit test, drawing
 * through a point-conversion handler and a canvas matrix, and area. The drawing scratch buffers
 * are static, so every instance shares them and draw calls must not run concurrently.
 */
package net.bririvex.vwcommon.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.IOException;
import java.util.function.BiFunction;

import net.bririvex.vwcommon.interfaces.IDataDraw;
import net.bririvex.vwcommon.interfaces.IPointConversionHandler;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Oval shape
 *
 */
public class OvalData extends AbsData implements IDataDraw {
    /**
     * Added to r² in the hit-test denominators. This enlarges the accepted region slightly and
     * prevents division by zero for a zero radius: with r = 0 and dx = 0.5, the term is 0.25 / 1,
     * so the point still passes.
     */
    private static final float kContainCheckGap = 1.0f;

    private float fCenterX;
    private float fCenterY;
    private float fRadiusX;
    private float fRadiusY;

    static private final RectF sRect = new RectF();
    static private final float[] sPoints = new float[4];

    private OvalData() {
    }

    public static OvalData newInstance(XmlPullParser parser) throws IOException, XmlPullParserException {
        OvalData oval = new OvalData();
        oval.fromParser(parser);
        return oval;
    }

    @Override
    public boolean containsPoint(PointF point) {
        // Uses the ellipse equation dx²/rx² + dy²/ry² < 1 with the gap added to each denominator.
        // For center (0, 0), radii 10 and 5 and point (6, 3): 36/101 + 9/26 ≈ 0.70, so the point
        // is inside.
        BiFunction<Float, Float, Float> op = (x, r) ->(x * x / (r * r + kContainCheckGap));
        float dx = point.x - fCenterX;
        float dy = point.y - fCenterY;
        float fraction = op.apply(dx, fRadiusX) + op.apply(dy, fRadiusY);
        // The comparison is strict, so a point exactly on the enlarged boundary counts as outside.
        return fraction < 1.0f;
    }

    @Override
    protected boolean handleTags(String name, XmlPullParser parser) throws IOException, XmlPullParserException {
        switch (name) {
            case "CenterX":
                fCenterX = readFloat(parser);
                break;
            case "CenterY":
                fCenterY = readFloat(parser);
                break;
            case "RadiusX":
                fRadiusX = readFloat(parser);
                break;
            case "RadiusY":
                fRadiusY = readFloat(parser);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void draw(Canvas canvas, Matrix matrix, Paint paint, IPointConversionHandler handler)
    {
        // Opposite corners of the bounding box, written as two x, y pairs.
        sPoints[0] = fCenterX - fRadiusX;
        sPoints[1] = fCenterY - fRadiusY;
        sPoints[2] = fCenterX + fRadiusX;
        sPoints[3] = fCenterY + fRadiusY;

        handler.convertFromVWSheetPagePt(sPoints);
        matrix.mapPoints(sPoints);
        // The handler or the matrix can flip an axis (PageData's converter negates y, for
        // example), so min and max put the corners back in order before drawOval.
        sRect.set(Math.min(sPoints[0], sPoints[2]), Math.min(sPoints[1], sPoints[3]), Math.max(sPoints[0], sPoints[2]), Math.max(sPoints[1], sPoints[3]));
        canvas.drawOval(sRect, paint);
    }

    @Override
    public double area() {
        // Uses the true radii without the hit-test gap; radii 10 and 5 give about 157.08.
        return Math.PI * fRadiusX * fRadiusY;
    }

}

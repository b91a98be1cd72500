/*
 * Draws an ellipse inscribed in the box spanned by the two inherited points, which are relative to
 * the origin and may come in any order. Screen drawing maps the corners through the view matrix;
 * while selected, it dashes the outline and adds a centre bitmap and edit handles. PDF output
 * builds the ellipse from four cubic curves. A touch hits when it falls inside a slightly enlarged
 * ellipse or, while selected, on the centre bitmap, and distances go through PointMath's ellipse
 * measure.
 */
package net.bririvex.nomad.data.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.qoppa.android.pdfProcess.PDFCanvas;
import com.qoppa.android.pdfProcess.PDFPaint;

import net.bririvex.nomad.data.GraphicAttributes;
import net.bririvex.vwcommon.utils.PointMath;

public class OvalAnnotation extends TwoEditPointsAnnotation
{
    public OvalAnnotation(PointF upperLeft, PointF lowerRight)
    {
        super(upperLeft, lowerRight);
    }

    public OvalAnnotation(OvalAnnotation src)
    {
        super(src);
    }

    @Override
    public Annotation clone()
    {
        return new OvalAnnotation(this);
    }

    @Override
    public void draw(Canvas canvas, Matrix matrix, GraphicAttributes attributes)
    {
        super.draw(canvas, matrix, attributes);

        Paint normalPaint = attributes.getShapeNormalPaint();
        normalPaint.setColor(Color.RED);
        normalPaint.setStrokeWidth(kWidth);

        // When highlighted, drawing uses the highlight paint, while the dash effect below is only
        // ever set on normalPaint.
        Paint paint = normalPaint;
        if (getIsHighlighted())
        {
            paint = attributes.getShapeSelectedPaint(true);
        }

        if (getIsSelected())
        {
            normalPaint.setPathEffect(getCurEffect());
        }
        else
        {
            normalPaint.setPathEffect(null);
        }

        float[] leftTop = { fOrigin.x + getFirstPoint().x, fOrigin.y + getFirstPoint().y };
        float[] rightBottom = { fOrigin.x + getSecondPoint().x, fOrigin.y + getSecondPoint().y };

        matrix.mapPoints(leftTop);
        matrix.mapPoints(rightBottom);

        // Mapped corners can come out in any order, so min and max build a valid rectangle:
        // corners (120, 80) and (20, 10) give (20, 10, 120, 80).
        RectF rect = new RectF(Math.min(leftTop[0], rightBottom[0]), Math.min(leftTop[1], rightBottom[1])
                , Math.max(leftTop[0], rightBottom[0]), Math.max(leftTop[1], rightBottom[1]));
        canvas.drawOval(rect, paint);

        if (getIsSelected())
        {
            normalPaint.setPathEffect(null);
            Bitmap bm = GraphicAttributes.getShapeEditPtBitmap();
            float w = (float) (bm.getWidth() / 2.0);
            float h = (float) (bm.getHeight() / 2.0);
            canvas.drawBitmap(bm, leftTop[0] + (rightBottom[0] - leftTop[0]) / 2 - w, leftTop[1] + (rightBottom[1] - leftTop[1]) / 2 - h, null);

            drawEditPoints(canvas, matrix, attributes);
        }
    }

    @Override
    public void draw(PDFCanvas canvas)
    {
        PDFPaint paint = new PDFPaint();
        paint.setStrokeColor(Color.RED);
        paint.setStrokeWidth(kWidthMd);
        
        // Midpoints of the box's four sides, going around: edit1 on the first point's y edge,
        // edit2 on the second point's x edge, edit3 on the second point's y edge, edit4 on the
        // first point's x edge.
        PointF edit1 = new PointF(fOrigin.x + getFirstPoint().x + (getSecondPoint().x - getFirstPoint().x) / 2, fOrigin.y + getFirstPoint().y);
        PointF edit2 = new PointF(fOrigin.x + getSecondPoint().x, fOrigin.y + getFirstPoint().y + (getSecondPoint().y - getFirstPoint().y) / 2);
        PointF edit3 = new PointF(fOrigin.x + getFirstPoint().x + (getSecondPoint().x - getFirstPoint().x) / 2, fOrigin.y + getSecondPoint().y);
        PointF edit4 = new PointF(fOrigin.x + getFirstPoint().x, fOrigin.y + getFirstPoint().y + (getSecondPoint().y - getFirstPoint().y) / 2);
        // Each curve joins one side midpoint to the next, and its two inner points sit halfway
        // from each end toward the box corner between them. For the box (0, 0) to (100, 60), the
        // first runs from (50, 0) to (100, 30) via (75, 0) and (100, 15).
        canvas.drawCurve(edit1.x, edit1.y, edit1.x + (edit2.x - edit1.x) / 2, edit1.y, edit2.x, edit1.y + (edit2.y - edit1.y) / 2, edit2.x, edit2.y, paint);
        canvas.drawCurve(edit2.x, edit2.y, edit2.x, edit2.y + (edit3.y - edit2.y) / 2, edit2.x + (edit3.x - edit2.x) / 2, edit3.y, edit3.x, edit3.y, paint);
        canvas.drawCurve(edit3.x, edit3.y, edit3.x + (edit4.x - edit3.x) / 2, edit3.y, edit4.x, edit3.y + (edit4.y - edit3.y) / 2, edit4.x, edit4.y, paint);
        canvas.drawCurve(edit4.x, edit4.y, edit4.x, edit4.y + (edit1.y - edit4.y) / 2, edit4.x + (edit1.x - edit4.x) / 2, edit1.y, edit1.x, edit1.y, paint);
    }

    @Override
    public boolean isOnPoint(float x, float y, float pad)
    {
        // Filled ellipse test: the semi-axes grow by kOnEditPointOval * pad, and h, k are the
        // touch's offsets from the centre, so any point inside counts, not just points near the
        // outline. For (0, 0) to (100, 60) with a margin of 10, a = 60, b = 40 and the centre is
        // (50, 30); a touch at (100, 30) gives 2500 / 3600 ≈ 0.69 ≤ 1, a hit.
        float a = Math.abs(getFirstPoint().x - getSecondPoint().x) / 2 + kOnEditPointOval * pad;
        float b = Math.abs(getFirstPoint().y - getSecondPoint().y) / 2 + kOnEditPointOval * pad;
        float h = (x - fOrigin.x - (getSecondPoint().x + getFirstPoint().x) / 2);
        float k = (y - fOrigin.y - (getSecondPoint().y + getFirstPoint().y) / 2);
        boolean result = h * h / (a * a) + k * k / (b * b) <= 1;

        if (getIsSelected())
        {
            // The center bitmap of a selected oval also counts as a hit
            Bitmap bm = GraphicAttributes.getShapeEditPtBitmap();
            float w = (float) (bm.getWidth() / 2.0);
            float hOffs = (float) (bm.getHeight() / 2.0);
            // The centre includes the origin, matching the raw touch, and the bitmap box grows by
            // kOnLineEpsilon * pad on every side.
            float centerX = fOrigin.x + getFirstPoint().x + (getSecondPoint().x - getFirstPoint().x) / 2;
            float centerY = fOrigin.y + getFirstPoint().y + (getSecondPoint().y - getFirstPoint().y) / 2;
            double tolerance = kOnLineEpsilon * pad;

            if (x >= centerX - w - tolerance && x <= centerX + w + tolerance
                    && y >= centerY - hOffs - tolerance && y <= centerY + hOffs + tolerance)
            {
                return true;
            }
        }

        return result;
    }

    @Override
    public double getClosestPointDistance(float x, float y)
    {
        // Semi-axes a, b and centre c, d without any margin, in origin-relative space, matching
        // the shifted touch passed below.
        float a = Math.abs(getFirstPoint().x - getSecondPoint().x) / 2;
        float b = Math.abs(getFirstPoint().y - getSecondPoint().y) / 2;
        float c = (getFirstPoint().x + getSecondPoint().x) / 2;
        float d = (getFirstPoint().y + getSecondPoint().y) / 2;

        return PointMath.pointToEllipseDistance(x - fOrigin.x, y - fOrigin.y, a, b, c, d);
    }
}

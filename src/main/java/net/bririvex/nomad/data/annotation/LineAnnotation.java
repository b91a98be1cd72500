/*
 * Draws a red straight segment between the two inherited points, both kept relative to the origin.
 * On screen the ends are mapped through the view matrix; while selected the line is dashed and
 * gets a centre bitmap and edit handles. PDF output uses the kWidthMd stroke. Hits and distances
 * are measured against the segment in origin-relative space.
 */
package net.bririvex.nomad.data.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.qoppa.android.pdfProcess.PDFCanvas;
import com.qoppa.android.pdfProcess.PDFPaint;

import net.bririvex.nomad.data.GraphicAttributes;
import net.bririvex.vwcommon.utils.PointMath;

public class LineAnnotation extends TwoEditPointsAnnotation
{
    public LineAnnotation(PointF upperLeft, PointF lowerRight)
    {
        super(upperLeft, lowerRight);
    }

    public LineAnnotation(LineAnnotation src)
    {
        super(src);
    }

    @Override
    public Annotation clone()
    {
        return new LineAnnotation(this);
    }

    @Override
    public void draw(Canvas canvas, Matrix matrix, GraphicAttributes attributes)
    {
        super.draw(canvas, matrix, attributes);

        // The paint comes from attributes and is shared, so its path effect is set on every call:
        // dashed when selected, cleared otherwise.
        Paint paint = attributes.getShapeNormalPaint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(kWidth);

        if (getIsSelected())
        {
            paint.setPathEffect(getCurEffect());
        }
        else
        {
            paint.setPathEffect(null);
        }

        // Origin-relative ends become document coordinates here, then the matrix maps them to the
        // screen.
        float[] edit1 = { fOrigin.x + getFirstPoint().x, fOrigin.y + getFirstPoint().y };
        float[] edit2 = { fOrigin.x + getSecondPoint().x, fOrigin.y + getSecondPoint().y };

        matrix.mapPoints(edit1);
        matrix.mapPoints(edit2);

        canvas.drawLine(edit1[0], edit1[1], edit2[0], edit2[1], paint);

        if (getIsSelected())
        {
            // Clears the dashes so the shared paint is not left dashed for whatever draws with it
            // next.
            paint.setPathEffect(null);
            Bitmap bm = GraphicAttributes.getShapeEditPtBitmap();
            float w = (float) (bm.getWidth() / 2.0);
            float h = (float) (bm.getHeight() / 2.0);
            // Centres the bitmap on the line's midpoint: with ends (0, 0) and (100, 40) and a 20
            // by 20 bitmap, its top-left lands at (40, 10).
            canvas.drawBitmap(bm, edit1[0] + (edit2[0] - edit1[0]) / 2 - w, edit1[1] + (edit2[1] - edit1[1]) / 2 - h, null);

            drawEditPoints(canvas, matrix, attributes);
        }
    }

    @Override
    public void draw(PDFCanvas canvas)
    {
        PDFPaint paint = new PDFPaint();
        paint.setStrokeColor(Color.RED);
        paint.setStrokeWidth(kWidthMd);
        canvas.drawLine(fOrigin.x + getFirstPoint().x, fOrigin.y + getFirstPoint().y
                , fOrigin.x + getSecondPoint().x, fOrigin.y + getSecondPoint().y, paint);
    }

    @Override
    public boolean isOnPoint(float x, float y, float pad)
    {
        // The touch is shifted by the origin to meet the relative points; the allowed distance
        // from the line is kOnLineEpsilon * pad.
        return PointMath.ptOnLine(new PointF(x - fOrigin.x, y - fOrigin.y), getFirstPoint(), getSecondPoint(), pad * kOnLineEpsilon);
    }

    @Override
    public double getClosestPointDistance(float x, float y)
    {
        return PointMath.pointToSegmentDistance(getFirstPoint(), getSecondPoint(), new PointF(x - fOrigin.x, y - fOrigin.y));
    }
}

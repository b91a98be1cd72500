/*
 * Draws, stores and hit-tests a rectangle whose two opposite corners are kept as offsets from
 * fOrigin, so page coordinates are always origin plus corner. The screen draw maps both corners
 * through the PDF-to-screen matrix, strokes the box, and when selected adds a move handle at the
 * centre and the inherited edit points. The PDFCanvas draw writes the same box in page coordinates
 * without any matrix. isOnPoint and getClosestPointDistance both work in page coordinates, so a
 * caller can test for a hit and then rank hits by distance.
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

/*
 * Represents rectangle annotation class.
 */
public class RectAnnotation extends TwoEditPointsAnnotation {

    public RectAnnotation(PointF A, PointF B) {
        super(A, B);
    }

    public RectAnnotation(RectAnnotation rectAnnotation) {
        super(rectAnnotation);
    }

    @Override
    public Annotation clone() {
        RectAnnotation rectAnnotation = new RectAnnotation(this);
        return rectAnnotation;

    }

    @Override
    public void draw(Canvas canvas, Matrix pdfToScreenMatrix, GraphicAttributes graphicAttributes) {
        super.draw(canvas, pdfToScreenMatrix, graphicAttributes);

        Paint p = graphicAttributes.getShapeNormalPaint();
        p.setColor(Color.RED);
        p.setStrokeWidth(kWidth);

        // The path effect set below goes on p only, so a highlighted rectangle is stroked with the
        // selected paint as that paint already is.
        Paint paint = getIsHighlighted() ? graphicAttributes.getShapeSelectedPaint(true) : p;

        if (getIsSelected()) {
            p.setPathEffect(getCurEffect());
        } else {
            p.setPathEffect(null);
        }

        // Page coordinates of the two corners, packed as x0, y0, x1, y1 so mapPoints can convert
        // them in place.
        float[] points = new float[4];

        points[0] = fOrigin.x + getFirstPoint().x;
        points[1] = fOrigin.y + getFirstPoint().y;
        points[2] = fOrigin.x + getSecondPoint().x;
        points[3] = fOrigin.y + getSecondPoint().y;

        pdfToScreenMatrix.mapPoints(points);

        // min and max turn the corners into left, top, right, bottom whichever corner is which;
        // corners (50, 200) and (10, 80) become 10, 80, 50, 200.
        canvas.drawRect(Math.min(points[0], points[2]), Math.min(points[1], points[3]),
                Math.max(points[0], points[2]), Math.max(points[1], points[3]), paint);

        if (getIsSelected()) {
            // Clears the effect on p again after the rectangle is drawn, so whatever uses this
            // paint next starts without it.
            p.setPathEffect(null);
            Bitmap bitmap = GraphicAttributes.getShapeEditPtBitmap();
            float bitmapOffsetX = bitmap.getWidth() / 2.0f;
            float bitmapOffsetY = bitmap.getHeight() / 2.0f;

            // Centres the move handle bitmap on the rectangle's midpoint; with screen x of 100 and
            // 300 and a 40-pixel-wide bitmap, the left edge lands at 200 - 20 = 180.
            canvas.drawBitmap(bitmap,
                    points[0] + (points[2] - points[0]) / 2 - bitmapOffsetX,
                    points[1] + (points[3] - points[1]) / 2 - bitmapOffsetY,
                    null);
            drawEditPoints(canvas, pdfToScreenMatrix, graphicAttributes);
        }
    }

    @Override
    public void draw(PDFCanvas canvas) {
        PDFPaint paint = new PDFPaint();
        paint.setStrokeColor(Color.RED);
        paint.setStrokeWidth(kWidthMd);

        canvas.drawRect(
                fOrigin.x + getFirstPoint().x,
                fOrigin.y + getFirstPoint().y,
                fOrigin.x + getSecondPoint().x,
                fOrigin.y + getSecondPoint().y,
                paint);
    }

    @Override
    public boolean isOnPoint(float x, float y, float tolerance) {
        // The tolerance is scaled by kOnLineEpsilon and widens every side, and the test covers the
        // whole interior, not only the border.
        double eps = tolerance * kOnLineEpsilon;
        boolean isOnPoint = (x >= fOrigin.x + Math.min(getFirstPoint().x, getSecondPoint().x)
                - eps &&
                x <= fOrigin.x + Math.max(getFirstPoint().x, getSecondPoint().x) + eps &&
                y >= fOrigin.y + Math.min(getFirstPoint().y, getSecondPoint().y) - eps &&
                y <= fOrigin.y + Math.max(getFirstPoint().y, getSecondPoint().y) + eps);

        /*
         * For a selected rectangle, also accept touches on the move handle drawn at its centre.
         */
        if (!isOnPoint && getIsSelected()) {
            // Centre of the rectangle in page coordinates; the handle's hit box is half the bitmap
            // size plus eps on each side of it.
            float x1 = fOrigin.x + getFirstPoint().x
                    + (getSecondPoint().x - getFirstPoint().x) / 2.0f;
            float y1 = fOrigin.y + getFirstPoint().y
                    + (getSecondPoint().y - getFirstPoint().y) / 2.0f;
            Bitmap bitmap = GraphicAttributes.getShapeEditPtBitmap();
            float bitmapOffsetX = bitmap.getWidth() / 2.0f;
            float bitmapOffsetY = bitmap.getHeight() / 2.0f;

            isOnPoint = (x >= x1 - bitmapOffsetX - eps && x <= x1 + bitmapOffsetX + eps && y >= y1
                    - bitmapOffsetY - eps && y <= y1 + bitmapOffsetY + eps);
        }
        return isOnPoint;
    }

    @Override
    public double getClosestPointDistance(float x, float y) {
        // Centre and size are computed from the corner offsets, so the touch point is shifted by
        // -fOrigin before the distance is measured.
        float centerX = (getFirstPoint().x + getSecondPoint().x) * 0.5f;
        float centerY = (getFirstPoint().y + getSecondPoint().y) * 0.5f;
        float width = Math.abs(getFirstPoint().x - getSecondPoint().x);
        float height = Math.abs(getFirstPoint().y - getSecondPoint().y);

        return PointMath.pointToRectDistance(x - fOrigin.x, y - fOrigin.y, centerX, centerY, width,
                height);
    }

    @Override
    public String toString() {
        // Prints only the corner offsets; fOrigin is not included.
        return String.format("[RectAnnotation %f %f %f %f]", getFirstPoint().x,
                getFirstPoint().y, getSecondPoint().x, getSecondPoint().y);
    }

}

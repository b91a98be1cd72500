package net.bririvex.nomad.data.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

import net.bririvex.nomad.data.GraphicAttributes;

/*
 * Represents utility class to recognize shape from provided freehand (point by point) input. BEWARE:
 * this class is NOT thread-safe.
 * note: The input must correspond to the following format:
 * 
 * onMotionDown->onMotionMove->...->onMotionMove->onMotionUp
 */
public class Recognizer {
    private float fLastX;
    private float fLastY;
    private final ArrayList<PointF> farrPoints = new ArrayList<PointF>();
    private float fParentHeight;
    private float fParentWidth; 

    // thresholds
    public static final float POINT_EQUAL_TOLERANCE = 25.0f;
    public static final float LINE_SEGMENT_LENGTH = 10.0f;
    public static final float TOUCH_TOLERANCE = 5.0f;

    private Path fActivePath = new Path();

    /**
     * Constructor.
     * 
     * @param width
     *            Parent canvas (PDF) width (pts)
     * @param height
     *            Parent canvas (PDF) height (pts)
     */
    public Recognizer(float width, float height) {
        fParentHeight = height;
        fParentWidth = width;
    }

    /**
     * Transfers control to Recognizer on motion down event and starts a new stroke
     */
    public void onMotionDown(float x, float y) {
        fActivePath.reset();
        fActivePath.moveTo(x, y);
        farrPoints.clear();
        addPoint(x, y);
        fLastX = x;
        fLastY = y;
    }

    public void onMotionUp(float x, float y) {
        // The stroke ends at the last accepted point; the up coordinates are ignored. Resetting
        // the path means draw() shows nothing after the stroke ends.
        fActivePath.lineTo(fLastX, fLastY);
        addPoint(fLastX, fLastY);
        fActivePath.reset();
    }

    public boolean onMotionMove(float x, float y) {
        float dx = Math.abs(x - fLastX);
        float dy = Math.abs(y - fLastY);
        // Straight-line distance from the last accepted point must exceed TOUCH_TOLERANCE: a move
        // of (3,4) is 5 and is dropped, (3,5) is about 5.83 and is kept. The return value tells
        // the caller whether the point was taken.
        if ((float) Math.sqrt(dx * dx + dy * dy) > TOUCH_TOLERANCE) {
            fActivePath.lineTo(x, y);
            addPoint(x, y);
            fLastX = x;
            fLastY = y;
            return true;
        }
        return false;
    }

    public void draw(Canvas canvas, Matrix matrix, GraphicAttributes graphicAttributes) {
        // save/restoreToCount keeps the concatenated matrix from affecting later drawing on this
        // canvas.
        int save = canvas.save();
        canvas.concat(matrix);
        Paint normalPaint = graphicAttributes.getShapeNormalPaint();
        normalPaint.setColor(Color.RED);
        normalPaint.setStrokeWidth(Annotation.kFreehandWidth);
        if (!fActivePath.isEmpty()) {
            canvas.drawPath(fActivePath, normalPaint);
        }
        canvas.restoreToCount(save);
    }

    private float calcDist(PointF p1, float x, float y) {
        float dx = p1.x - x;
        float dy = p1.y - y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * @param matrix
     *            PDF->Screen transform matrix, must be provided to correctly
     *            calculate point coordinates based on the desired (current)
     *            zoom.
     * @param withText
     *            Defines if a text annotation should be attached to the shape
     * @return Smoothed annotation shape. Annotation type depends on 'withText'
     *         parameter.
     */
    public Annotation getCollectedShapeDefinition(Matrix matrix, boolean withText) {
        // A down followed by an up already yields two points, so null means no complete stroke was
        // recorded.
        if (farrPoints.size() < 2)
            return null;

        ArrayList<PointF> arrSmoothed = new ArrayList<PointF>();
        PointF p = farrPoints.get(0);
        PointF prevPoint = p;
        arrSmoothed.add(prevPoint);
        float x = p.x, y = p.y;

        // First and last points are always kept; an interior point is kept only if it lies at
        // least LINE_SEGMENT_LENGTH from the last kept one. Example: x = 0, 4, 8, 12, 16, 20 keeps
        // 0, 12 and 20.
        for (int i = 1; i < farrPoints.size() - 1; ++i) {
            p = farrPoints.get(i);
            float dist = calcDist(p, x, y);
            if (dist >= LINE_SEGMENT_LENGTH) {
                x = p.x;
                y = p.y;
                arrSmoothed.add(new PointF(p.x, p.y));
            }
        }
        arrSmoothed.add(farrPoints.get(farrPoints.size() - 1));

        Annotation shapeDefinition;
        if (withText) {
            shapeDefinition = new ShapeDefinition(arrSmoothed, "", fParentWidth, fParentHeight);
        } else {
            // One break pair: the whole smoothed stroke is a single sub-path.
            int[] breaks = { 0, arrSmoothed.size() - 1 };
            shapeDefinition = new ShapePath(arrSmoothed, breaks, fParentHeight);
        }
        return shapeDefinition;
    }

    private void addPoint(float x, float y) {
        farrPoints.add(new PointF(x, y));
    }

}

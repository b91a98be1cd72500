/*
 * Joins a freehand ShapePath and a TextAnnotation comment as the two children of one compound
 * annotation, and draws a connector line from the comment to the nearest edit point of the path.
 * The line's end is the comment's first point and its start is the path's closest edit point to
 * that end; each is shifted by an offset accumulated from moves, and the start can only be found
 * after the end. Every move, restore and copy recomputes the line. Text properties and the comment
 * string are passed straight to the comment child.
 */
package net.bririvex.nomad.data.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.qoppa.android.pdfProcess.PDFCanvas;
import com.qoppa.android.pdfProcess.PDFPaint;

import java.util.ArrayList;

import net.bririvex.nomad.data.GraphicAttributes;

// Shapedefintion is simple aggregation of two primitives: shape path and text comment.
public class ShapeDefinition extends CompoundAnnotation implements AnnotationWithText {

    private ShapePath fShapePath;
    private TextAnnotation fComment;
    /**
     * Copy of the matrix given to the most recent screen draw, refreshed on each draw.
     */
    private Matrix fPDFToScreen = new Matrix();
    /**
     * Totals of all offset deltas applied to the path and to the comment; they are added to the
     * children's points when the line ends are computed.
     */
    private PointF fCurrentShapePathOffset = new PointF(0, 0);
    private PointF fCurrentCommentOffset = new PointF(0, 0);

    /**
     * Both stay null until recalculateLine runs; drawLine and the PDF draw read them without a
     * null check.
     */
    private PointF fLineStart = null;
    private PointF fLineEnd = null;

    public ShapeDefinition(ArrayList<PointF> arrPoints, String comment, float aParentWidth, float aParentHeight) {
        // One break pair spanning the first to the last point makes the whole input a single
        // stroke.
        int[] breaks = { 0, arrPoints.size() - 1 };
        fShapePath = new ShapePath(arrPoints, breaks, aParentHeight);
        // The comment starts 15 units right of and below the first path point, so a stroke
        // starting at (100, 200) gets its text at (115, 215).
        fComment = TextAnnotation.newInstance(comment, new PointF(arrPoints.get(0).x + 15, arrPoints.get(0).y + 15),
                aParentWidth);
        addChild(fShapePath);
        addChild(fComment);
        // Runs only after both children exist, because the line reads from both.
        recalculateLine();
    }

    private ShapeDefinition(ShapeDefinition sd) {
        super(sd);
        // Takes child 0 as the path and child 1 as the comment, the order the main constructor
        // adds them; with fewer than two children the fields stay null.
        if (getNumChildren() >= 2) {
            fShapePath = (ShapePath) getChild(0);
            fComment = (TextAnnotation) getChild(1);
            fCurrentCommentOffset = new PointF(sd.fCurrentCommentOffset.x, sd.fCurrentCommentOffset.y);
            fCurrentShapePathOffset = new PointF(sd.fCurrentShapePathOffset.x, sd.fCurrentShapePathOffset.y);
            recalculateLine();
        }
    }

    @Override
    public boolean restore(Annotation sibling) {
        boolean succ = super.restore(sibling);
        // The cast needs the sibling to be a ShapeDefinition; the offsets are copied after the
        // children are restored so the line matches the restored state.
        restoreLine((ShapeDefinition) sibling);
        return succ;
    }

    private void restoreLine(ShapeDefinition sibling) {
        // New PointF objects keep this instance from sharing mutable offsets with the sibling,
        // since the increment methods change them in place.
        fCurrentShapePathOffset = new PointF(sibling.fCurrentShapePathOffset.x, sibling.fCurrentShapePathOffset.y);
        fCurrentCommentOffset = new PointF(sibling.fCurrentCommentOffset.x, sibling.fCurrentCommentOffset.y);
        recalculateLine();
    }

    private void recalculateLine() {
        // The end must come first, because calculateLineStart searches from fLineEnd.
        calculateLineEnd();
        calculateLineStart();
    }

    @Override
    public String getComment() {
        return fComment.getComment();
    }

    @Override
    public void applyComment(String aComment) {
        fComment.applyComment(aComment);
    }

    @Override
    public void draw(Canvas canvas, Matrix pdfToScreenMatrix, GraphicAttributes graphicAttributes) {
        super.draw(canvas, pdfToScreenMatrix, graphicAttributes);
        fPDFToScreen.set(pdfToScreenMatrix);

        Paint normal = graphicAttributes.getShapeNormalPaint();
        normal.setColor(Color.RED);
        normal.setStrokeWidth(2.0f);

        drawLine(canvas, pdfToScreenMatrix, normal);
    }

    private void drawLine(Canvas canvas, Matrix pdfToScreenMatrix, Paint clean) {
        // The line ends are page coordinates; they are mapped to screen space here for each draw.
        float[] pts = new float[] { fLineStart.x, fLineStart.y, fLineEnd.x, fLineEnd.y };
        pdfToScreenMatrix.mapPoints(pts);
        canvas.drawLine(pts[0], pts[1], pts[2], pts[3], clean);
    }

    @Override
    public void draw(PDFCanvas pdfCanvas) {
        super.draw(pdfCanvas);
        PDFPaint p = new PDFPaint();
        p.setStrokeColor(Color.RED);
        p.setStrokeWidth(2.0f);
        // Drawn in page coordinates, with no matrix, on top of what the children draw through
        // super.
        pdfCanvas.drawLine(fLineStart.x, fLineStart.y, fLineEnd.x, fLineEnd.y, p);
    }

    @Override
    public void moveEditPoint(int idx, float curX, float curY, float newX, float newY) {
        // Only moving a comment point changes the line end, but the start is always recomputed,
        // because a path edit can change which path point is nearest.
        fSelectedChild.moveEditPoint(idx, curX, curY, newX, newY);
        if (fSelectedChild == fComment) {
            calculateLineEnd();
        }
        calculateLineStart();
    }

    /**
     * @return Shape path or comment edit point under the given point, or -1 if none.
     */
    @Override
    public int getTouchedEditPointIndex(float x, float y, float threshold) {
        // Children are checked in the order they were added, path first, and the first match wins;
        // the index returned does not say which child it belongs to.
        for (Annotation annotation : fChildren) {
            int editPointIndex = annotation.getTouchedEditPointIndex(x, y, threshold);
            if (editPointIndex != -1) {
                return editPointIndex;
            }
        }
        return -1;
    }

    @Override
    public void offset(float deltaX, float deltaY) {
        // With the comment selected only the text moves; otherwise super moves the compound and
        // the path offset grows too. The comment offset grows in both cases, so a delta of (5, -3)
        // with the path selected adds (5, -3) to both totals.
        if (fSelectedChild == fComment) {
            fComment.offset(deltaX, deltaY);
        } else {
            super.offset(deltaX, deltaY);
            incrementPathShapeOffset(deltaX, deltaY);
        }
        incrementCommentOffset(deltaX, deltaY);
        recalculateLine();
    }

    private void calculateLineStart() {
        // The nearest path edit point to the line end, shifted by the path's accumulated offset.
        fLineStart = fShapePath.getClosestEditPoint(fLineEnd.x, fLineEnd.y);
        fLineStart.offset(fCurrentShapePathOffset.x, fCurrentShapePathOffset.y);
    }

    private void calculateLineEnd() {
        fLineEnd = new PointF(fComment.getFirstPoint().x, fComment.getFirstPoint().y);
        fLineEnd.offset(fCurrentCommentOffset.x, fCurrentCommentOffset.y);
    }

    private void incrementPathShapeOffset(float deltaX, float deltaY) {
        fCurrentShapePathOffset.x += deltaX;
        fCurrentShapePathOffset.y += deltaY;
    }

    private void incrementCommentOffset(float deltaX, float deltaY) {
        fCurrentCommentOffset.x += deltaX;
        fCurrentCommentOffset.y += deltaY;
    }

    @Override
    public Annotation clone() {
        return new ShapeDefinition(this);
    }

    /**
     * This getter and the text setters below only forward to the comment child.
     */
    @Override
    public int getTextFontSize() {
        return fComment.getTextFontSize();
    }

    @Override
    public void setTextFontSize(int size) {
        fComment.setTextFontSize(size);
    }

    @Override
    public int getTextFontColor() {
        return fComment.getTextFontColor();
    }

    @Override
    public int getTextBgColor() {
        return fComment.getTextBgColor();
    }

    @Override
    public void setTextFontColor(int value) {
        fComment.setTextFontColor(value);
    }

    @Override
    public void setTextBgColor(int value) {
        fComment.setTextBgColor(value);
    }

    @Override
    public void setAutoResizable(boolean autoResize) {
        fComment.setAutoResizable(autoResize);
    }

    @Override
    public void setMaxWidth(float maxWidth) {
        fComment.setMaxWidth(maxWidth);
    }

    @Override
    public double getClosestPointDistance(float xPt, float yPt) {
        // With a threshold of 0 the comment's distance is used only when the point is inside its
        // bounds; any other point is measured against the path.
        if (fComment.isOnPoint(xPt, yPt, 0)) {
            return fComment.getClosestPointDistance(xPt, yPt);
        } else {
            return fShapePath.getClosestPointDistance(xPt, yPt);
        }
    }

    @Override
    public Annotation getMovingChild(float x, float y, float threshold) {
        // A touch on the comment drags the text alone; anywhere else the whole compound is moved.
        if (fComment.isOnPoint(x, y, threshold)) {
            return fComment;
        }
        return this;
    }
}

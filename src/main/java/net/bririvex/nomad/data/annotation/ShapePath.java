/*
 * Holds a freehand or polyline annotation as a list of points relative to fOrigin and draws it as
 * a smoothed Catmull-Rom curve, both on screen and into a PDF. Construction copies the points,
 * picks a sparse set of edit points where the stroke bends most, then builds the spline. Every
 * change to the points (construction, restore, finishing an edit-point move, moving an edit point)
 * rebuilds the spline and fStep, which both draw methods use to sample it. Moving an edit point
 * drags neighbouring points by a falloff, while hit testing uses the raw straight segments, not
 * the curve.
 */
package net.bririvex.nomad.data.annotation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.qoppa.android.pdf.PDFException;
import com.qoppa.android.pdfProcess.PDFCanvas;
import com.qoppa.android.pdfProcess.PDFPaint;
import com.qoppa.android.pdfProcess.PDFPath;

import java.util.ArrayList;
import java.util.HashMap;

import net.bririvex.nomad.R;
import net.bririvex.nomad.app.BririvexApp;
import net.bririvex.nomad.data.GraphicAttributes;
import net.bririvex.nomad.libgdx.CatmullRomSpline;
import net.bririvex.nomad.libgdx.Vector2;
import net.bririvex.vwcommon.utils.PointMath;

//note this includes freehand!
public final class ShapePath extends Annotation
{
	/**
	 * Caller-supplied array, stored by reference as given.
	 */
	private int[]	fEditPt_Scale;

	/**
	 * Passed to every PDFPath built when drawing into a PDF.
	 */
	private float fParentHeight;

	/**
	 * Each point is copied into a new PointF, so later changes to the caller's list do not reach
	 * this shape.
	 */
	public ShapePath(ArrayList<PointF> arrPoints, int[] editPt_Scale, float aParentHeight)
	{
		for(int i = 0; i < arrPoints.size(); i ++){
			PointF pt = arrPoints.get(i);
			fPoints.add(new PointF(pt.x, pt.y));
		}

		// Needs at least one point, because it reads the first one; it must run after the copy and
		// before generateSpline.
		addEditPoints();

		fEditPt_Scale = editPt_Scale;
		fEditPointRadius = 10;
		fEditPointStrokeWidth = 16;
		fParentHeight = aParentHeight;
		generateSpline();
	}

	//copy constructor
	public ShapePath(ShapePath aOrigShape)
	{
		super(aOrigShape);
		fParentHeight = aOrigShape.fParentHeight;
		// The spline is a per-instance field, so a copy must build its own from the copied points.
		generateSpline();
	}


	//generate edit points
	private void addEditPoints()
	{
		// Clearing first keeps a recomputation from appending to an older set of edit points.
		fEditPoints.clear();

		//start point - always added
		PointF refStartPt = fPoints.get(0);
		fEditPoints.add(0);

		//height will always be relative to the ref pt
		float maxHeight = 0;
		//index of the last added edit point; the search for the next one starts after it
		int ctrlPtIndex = 0;

		// Starting at 2 leaves at least one point between the first reference and the first
		// candidate.
		for(int i = 2; i < fPoints.size(); ++i){
			PointF ctrlPt = fPoints.get(i);

			float height = -1;
			int closestIndex = -1;
			int indexToCompare = -1;
			
			//find the point between the last edit point and the current one that lies furthest from the line joining them
			for(int j = ctrlPtIndex + 1; j < i; ++j){
				float height_temp = Math.abs(getHeight(refStartPt, fPoints.get(j),
						ctrlPt));
				
				if(height_temp > height){
					height = height_temp;
					closestIndex = i;
					indexToCompare = j;

				}
			}

			//second conditional is for case where last point of line is less than the max height
			if(height > 0 && ((Math.abs(height) < Math.abs(maxHeight)) || ((Math.abs(height) > 0) && i == fPoints.size()-1))){
				if(closestIndex > fPoints.size() - 1)
					break;

				// The deviation has dropped below the previous iteration's maximum, so the bend
				// has peaked (or the stroke has ended), and the furthest point found becomes both
				// the new reference and an edit point.
				refStartPt = fPoints.get(indexToCompare);
				//we have a new control point
				fEditPoints.add(indexToCompare);

				maxHeight = 0;
				ctrlPtIndex = indexToCompare;
				// closestIndex always equals i here, so after ++i the scan resumes with the next
				// candidate.
				i = closestIndex;
				
				continue;
			}

			// Remembered so the next candidate can detect a drop; -1 from an empty inner loop
			// compares as 1.
			maxHeight = height;
		}

		//end point - always add
		fEditPoints.add(fPoints.size()-1);


		// Stores the signed height of each interior edit point, keyed by its position in
		// fEditPoints, against the line joining its neighbouring edit points; the first and last
		// are skipped because they lack a neighbour on one side.
		for(int i = 1; i< fEditPoints.size() -1; ++i){
			PointF baseCtrl_top = fPoints.get(fEditPoints.get(i));
			PointF baseCtrl_lower_left = fPoints.get(fEditPoints.get(i-1));
			PointF baseCtrl_lower_right = fPoints.get(fEditPoints.get(i+1));
			fIndexToInitialHeight.put(i, getHeight(baseCtrl_lower_left, baseCtrl_top, baseCtrl_lower_right));
		}
	}

	//signed distance of the middle point from the line joining the outer two
	private float getHeight(PointF baseCtrlPt_l, PointF baseCtrlPt_t, PointF baseCtrlPt_r)
	{
		// The sum is twice the signed triangle area (the 0.5f and 2 cancel), and dividing by the
		// base gives the perpendicular distance; for example l=(0,0), t=(1,1), r=(2,0) gives -2/2
		// = -1. If l and r coincide the divisor is zero and the float result is infinite or NaN.
		return ((baseCtrlPt_l.x)*(baseCtrlPt_t.y - baseCtrlPt_r.y) +
		(baseCtrlPt_t.x) * (baseCtrlPt_r.y - baseCtrlPt_l.y) +
		(baseCtrlPt_r.x) * (baseCtrlPt_l.y - baseCtrlPt_t.y)) * 0.5f * 2
		/ PointF.length(baseCtrlPt_l.x - baseCtrlPt_r.x, baseCtrlPt_l.y - baseCtrlPt_r.y);
	}

	@Override
	public boolean restore(Annotation aOrigAnnotation)
	{
		// The points may have been replaced, so the spline is rebuilt only when the base class
		// reports a restore.
		if(super.restore(aOrigAnnotation)){
			generateSpline();
			return true;
		}

		return false;
	}

	private final CatmullRomSpline<Vector2> fSpline = new CatmullRomSpline<>();
	private float fStep;
	private void generateSpline()
	{
		Vector2 oRetVal = new Vector2();
		Vector2[] arrVecs = getSplineArray();

		float pathLength = getPathLength();
		// The parameter step that makes samples land roughly every 5 units along the polyline; a
		// length of 200 gives 0.025, about 40 segments. A length of 0 makes the step infinite, so
		// the draw loops skip straight to the end point.
		fStep = 5.0f / pathLength;
		//note setting cyclic to true means the derivative will be the same at both ends, i.e. we join start and end
		fSpline.set(arrVecs, false);
	}

	//since catmull-rom has to go through each list of points, we need to generate the appropriate data before
	//giving it to library
	private Vector2[] getSplineArray() {

		if(fPoints.isEmpty())
			return new Vector2[0];

		int pointsSize = fPoints.size();
		// The first and last points are duplicated because each Catmull-Rom segment needs a
		// neighbour on both sides; for A,B,C the array is A,A,B,C,C, so the curve starts at A and
		// ends at C.
		int retArrSize = pointsSize + 2;
		Vector2[] retArr = new Vector2[retArrSize];

		{
			PointF startPoint = fPoints.get(0);
			retArr[0] = new Vector2(startPoint.x, startPoint.y);
		}

		for(int nodeIndex = 0; nodeIndex < pointsSize; ++nodeIndex)
		{
			PointF knotPoint = fPoints.get(nodeIndex);
			Vector2 knotVec2 = new Vector2(knotPoint.x, knotPoint.y);
			retArr[nodeIndex + 1] = knotVec2;
		}

		{
			PointF endPoint = fPoints.get(fPoints.size()-1);
			retArr[retArrSize - 1] = new Vector2(endPoint.x, endPoint.y);
		}

		return retArr;
	}

	public float getPathLength()
	{
		int pointsSize = fPoints.size();
		// An empty or single-point stroke has length 0.
		if(pointsSize < 2)
			return 0;

		float length = 0.0f;
		
		for(int i = 1; i < pointsSize; ++i){
			PointF pt1 = fPoints.get(i-1);
			PointF pt2 = fPoints.get(i);
			float dx = pt1.x - pt2.x;
			float dy = pt1.y - pt2.y;
			length += (float) Math.sqrt(dx*dx + dy*dy);
		}

		return length;
	}

	@Override
	public void stopMoveEditPoint(int index, UndoManager aUndoManager)
	{
		super.stopMoveEditPoint(index, aUndoManager);
		// The base class has finished moving the point, so the curve is resampled from the final
		// positions.
		generateSpline();
	}

	public void drawMovePoints(Canvas canvas, Matrix aMatrix, float[] aBounds)
	{
		Bitmap paintHandleBitmap = GraphicAttributes.getShapeEditPtBitmap();
		float width2 = paintHandleBitmap.getWidth()/2.0f;
		float height2 = paintHandleBitmap.getHeight()/2.0f;
		// Centres the handle bitmap on the middle of aBounds, read as left, top, right, bottom.
		canvas.drawBitmap(paintHandleBitmap, aBounds[0]+((aBounds[2]-aBounds[0])/2.0f) - width2,
				aBounds[1]+((aBounds[3]-aBounds[1])/2.0f) - height2, null);
	}

	@Override
	public boolean isOnPoint(float x, float y, float threshold)
	{
		// Points are stored relative to fOrigin, so the query point is shifted into the same
		// space.
		PointF oPt = new PointF(x - fOrigin.x, y - fOrigin.y);
		double epsilon = threshold * kOnLineEpsilon;

		boolean retBool = false;

		// A single point has no segments, so it is compared directly within epsilon.
		if(fPoints.size() == 1)
			retBool = PointMath.equals(oPt, fPoints.get(0), epsilon);
		else{
			for(int i = 1; i < fPoints.size(); ++i){
				if(PointMath.ptOnLine(oPt, fPoints.get(i-1), fPoints.get(i), epsilon))
				{
					retBool = true;
					break;
				}
			}
		}

		if(getIsSelected()){

			// Bounds are recomputed here because draw leaves fBounds mapped to screen space.
			findBounds(fBounds);
			float[] arrBounds = fBounds;

			float mid_x = arrBounds[0] + (arrBounds[2]-arrBounds[0])/2.0f;
			float mid_y = arrBounds[1] + (arrBounds[3]-arrBounds[1])/2.0f;
			Bitmap paintHandleBitmap = GraphicAttributes.getShapeEditPtBitmap();
			float width2 = paintHandleBitmap.getWidth()/2.0f;
			float height2 = paintHandleBitmap.getHeight()/2.0f;

			// While selected, a touch on the centre handle, widened by epsilon, also counts as a
			// hit.
			if(x >= (mid_x - width2 - epsilon) && x <= (mid_x + width2 + epsilon)
					&& y >= (mid_y - height2 - epsilon) && y <= (mid_y + height2 + epsilon))
				retBool = true;
		}

		return retBool;
	}

	@Override
	public void draw(Canvas aFullCanvas, Matrix aFiledScrollMatrix, GraphicAttributes aAttributes)
	{
		super.draw(aFullCanvas, aFiledScrollMatrix, aAttributes);

		Paint paintLine = aAttributes.getShapeNormalPaint();
		paintLine.setColor(Color.RED);
		paintLine.setStrokeWidth(kFreehandWidth);

		if(getIsSelected()){
			findBounds(fBounds);
			// Mapped to screen so that the handle is drawn unscaled, outside the canvas matrix.
			aFiledScrollMatrix.mapPoints(fBounds);
			//use normal paint line so that stroke is at scale 1.0
			paintLine.setPathEffect(null);
			drawMovePoints(aFullCanvas, aFiledScrollMatrix, fBounds);
		}

		if(getIsSelected()) {
			paintLine.setPathEffect(getCurEffect());
		}
		else {
			paintLine.setPathEffect(null);
		}

		paintLine.setColor(Color.RED);

		// The path object is reused, so it must be reset before each rebuild.
		fSplinePath.reset();

		Vector2 oVec = new Vector2();
		float previewLineCoords[] = new float[2];
		fSpline.valueAt(oVec, 0.0f);
		previewLineCoords[0] = fOrigin.x +  oVec.x;
		previewLineCoords[1] = fOrigin.y +  oVec.y;
		fSplinePath.moveTo(previewLineCoords[0], previewLineCoords[1]);

		// Sampling stops before 1.0, and the exact end is added afterwards, so the curve always
		// reaches the last point whatever fStep is.
		for(float f = fStep; f < 1.0F; f += fStep){
			fSpline.valueAt(oVec, f);				
			previewLineCoords[0] = fOrigin.x +  oVec.x;
			previewLineCoords[1] = fOrigin.y +  oVec.y;
			fSplinePath.lineTo(previewLineCoords[0], previewLineCoords[1]);
		}

		fSpline.valueAt(oVec, 1.0f);
		previewLineCoords[0] = fOrigin.x +  oVec.x;
		previewLineCoords[1] = fOrigin.y +  oVec.y;
		fSplinePath.lineTo(previewLineCoords[0], previewLineCoords[1]);

		aFullCanvas.save();
		// The path holds document coordinates, so the scroll matrix is applied to the canvas only
		// for this draw.
		aFullCanvas.setMatrix(aFiledScrollMatrix);
		aFullCanvas.drawPath(fSplinePath, paintLine);
		aFullCanvas.restore();

		if(getIsSelected()) {
			drawEditPoints(aFullCanvas, aFiledScrollMatrix, aAttributes);
		}

		// Leaves the paint's path effect cleared on return.
		paintLine.setPathEffect(null);
	}

	/**
	 * Draws the straight polyline through the raw points, mapping each point with the matrix
	 * itself instead of transforming the canvas; it needs at least one point.
	 */
	private void drawDebugSpline(Canvas canvas, Matrix matrix, Paint paintLine)
	{
		if(getIsSelected())
			paintLine.setPathEffect(getCurEffect());
		else
			paintLine.setPathEffect(null);

		Path path = new Path();

		PointF ptToDraw = fPoints.get(0);
		float dispPointCoordinates[] = new float[2];
		dispPointCoordinates[0] = fOrigin.x + ptToDraw.x;
		dispPointCoordinates[1] = fOrigin.y + ptToDraw.y;
		matrix.mapPoints(dispPointCoordinates);
		path.moveTo(dispPointCoordinates[0], dispPointCoordinates[1]);

		for(int i = 1; i < fPoints.size(); ++i){
			ptToDraw = fPoints.get(i);
			dispPointCoordinates[0] = fOrigin.x + ptToDraw.x;
			dispPointCoordinates[1] = fOrigin.y + ptToDraw.y;
			matrix.mapPoints(dispPointCoordinates);
			path.lineTo(dispPointCoordinates[0], dispPointCoordinates[1]);
		}

		canvas.drawPath(path, paintLine);
	}

	@Override
	public void draw(PDFCanvas aPDFCanvas)
	{
		// A single point is exported as a note icon centred on it, since it has no line to stroke.
		if(fPoints.size() == 1){

			Bitmap orig;
			orig = BitmapFactory.decodeResource(BririvexApp.getAppContext().getResources(), R.drawable.ic_annotation_note);

			int width = orig.getWidth();
			int height = orig.getHeight();

			//center the bitmap on the point
			int xOffset = width/2;
			int yOffset = height/2;

			PointF dispPointCoordinates = fPoints.get(0);
			int xPos = (int) (fOrigin.x + dispPointCoordinates.x - xOffset);
			int yPos = (int) (fOrigin.y + dispPointCoordinates.y - yOffset);

			// A PDF failure is printed, and the annotation is simply left out of the output.
			try {
				aPDFCanvas.drawBitmap(orig, xPos, yPos, width, height, null);
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
		else{
			PDFPaint paint = new PDFPaint();
			paint.setStrokeColor(Color.RED);
			paint.setStrokeWidth(kFreehandWidthMd);

			// The PDF path receives the same spline samples as the screen path, in document
			// coordinates.
			PDFPath pdfPath = new PDFPath(fParentHeight);

			Vector2 oVec = new Vector2();
			float previewLineCoords[] = new float[2];
			fSpline.valueAt(oVec, 0.0f);
			previewLineCoords[0] = fOrigin.x +  oVec.x;
			previewLineCoords[1] = fOrigin.y +  oVec.y;
			pdfPath.moveTo(previewLineCoords[0], previewLineCoords[1]);

			for(float f = fStep; f < 1.0F; f += fStep){
				fSpline.valueAt(oVec, f);				
				previewLineCoords[0] = fOrigin.x +  oVec.x;
				previewLineCoords[1] = fOrigin.y +  oVec.y;
				pdfPath.lineTo(previewLineCoords[0], previewLineCoords[1]);
			}

			fSpline.valueAt(oVec, 1.0f);
			previewLineCoords[0] = fOrigin.x +  oVec.x;
			previewLineCoords[1] = fOrigin.y +  oVec.y;
			pdfPath.lineTo(previewLineCoords[0], previewLineCoords[1]);

			aPDFCanvas.drawPath(pdfPath, paint);
		}
	}

	@Override
	public void moveEditPoint(int index, float temp_x, float temp_y, float offset_x, float offset_y)
	{
		// index is a position in fEditPoints, while baseCtrlIndex is the point it refers to.
		int baseCtrlIndex = fEditPoints.get(index);
		int previousRangePt = 0;
		int nextRangePt = fPoints.size()-1;

		if (index - 1 >= 0)
			previousRangePt = fEditPoints.get(index - 1);

		if (index + 1 <= fEditPoints.size() - 1)
			nextRangePt = fEditPoints.get(index + 1);

		// For the last edit point the range is widened so that the final point itself is moved.
		if(index == fEditPoints.size() - 1){
			++nextRangePt;
		}

		// The previous edit point is excluded, except for index 0, where point 0 is the edit point
		// itself.
		int i = previousRangePt + ((index == 0) ? 0 : 1);

		for(; i < nextRangePt; ++i){
            //this is the distance from the control point n, including the n-control point
			//if i equals n then this is 1, so the full offset is applied
            int divDistance = Math.abs(baseCtrlIndex - i) + 1;
            PointF vecToOff = fPoints.get(i);
            // Points are moved in place by offset/(distance+1). With edit points 0,5,9 and index
            // 1, points 1 to 8 move: point 5 by the full offset, points 4 and 6 by half, point 1
            // by a fifth and point 8 by a quarter.
            vecToOff.offset(temp_x/(float)divDistance, temp_y/(float)divDistance);
        }

		generateSpline();
	}

	private void findBounds(float[] destBounds)
	{
		// Running min x, max x, min y and max y, which are later written out as left, top, right,
		// bottom.
		float[] values = new float[]{Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};

		for(PointF cp : fPoints){
			if(cp.x < values[0]){
				values[0] = cp.x;
			}
			if(cp.x > values[1]){
				values[1] = cp.x;
			}
			if(cp.y < values[2]){
				values[2] = cp.y;
			}
			if(cp.y > values[3]){
				values[3] = cp.y;
			}
		}

		// The extremes are shifted by the origin to give document coordinates.
		values[0] += fOrigin.x;
		values[1] += fOrigin.x;
		values[2] += fOrigin.y;
		values[3] += fOrigin.y;

		destBounds[0] = values[0];
		destBounds[1] = values[2];
		destBounds[2] = values[1];
		destBounds[3] = values[3];
	}

	@Override
	public double getClosestPointDistance(float x, float y)
	{
		PointF pt = new PointF(x - fOrigin.x, y - fOrigin.y);
		
		int numPoints = fPoints.size();
		double retDist = Double.MAX_VALUE;
		double tempDist;

		// With fewer than two points there are no segments, and Double.MAX_VALUE is returned.
		for (int i = 0; i < numPoints - 1; ++i)
		{
			tempDist = PointMath.pointToSegmentDistance(fPoints.get(i),
					fPoints.get(i + 1), pt);

			if (tempDist < retDist)
				retDist = tempDist;
		}

		return retDist;
	}

	PointF getClosestEditPoint(float x, float y)
	{
		PointF pt = new PointF(x - fOrigin.x, y - fOrigin.y);

		PointF retPt = new PointF(0, 0);
		double minDistSquared = Double.MAX_VALUE;

		double nextDistSquared = 0;
		// With no edit points the result stays at (0,0).
		for (int ctrlPtIndex = 0; ctrlPtIndex < fEditPoints.size(); ++ctrlPtIndex) {
			int actualIndex = fEditPoints.get(ctrlPtIndex);
			PointF nextPt = fPoints.get(actualIndex);

			nextDistSquared = PointMath.distance(nextPt, pt);

			if (nextDistSquared < minDistSquared) {
				retPt = nextPt;
				minDistSquared = nextDistSquared;
			}
		}

		// Copied so that callers cannot move the stored point through the result.
		retPt = new PointF(retPt.x, retPt.y);

		//return a copy of the point so changes can be undone
		return retPt;
	}

	/**
	 * Reused for every screen draw to avoid allocating a path each frame.
	 */
	private final Path fSplinePath = new Path();
	/**
	 * Scratch bounds shared by draw and isOnPoint; each of them refills it before use.
	 */
	private final float[] fBounds = new float[4];
	/**
	 * Filled by addEditPoints with the heights described there.
	 */
	private HashMap<Integer, Float> fIndexToInitialHeight = new HashMap<>();

	@Override
	public ShapePath clone()
	{
		// Goes through the copy constructor, so the clone gets its own spline.
		return new ShapePath(this);
	}
};

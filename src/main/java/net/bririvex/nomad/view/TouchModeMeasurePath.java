package net.bririvex.nomad.view;

import android.graphics.Canvas;

import net.bririvex.nomad.R;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.vwcommon.models.PageData;
import net.bririvex.vwcommon.utils.MeasureUtils;
import net.bririvex.vwcommon.utils.PointMath;

/******************************************************************************************
 * Touch mode for measuring length of a multi segment path on a page.
 *
 */
public class TouchModeMeasurePath extends TouchModeMeasuring
{
	private float fDistance;
	private float fArea;
	private boolean fPathMeasuredTracked = false;

	TouchModeMeasurePath(DrawingRenderer view, IStatusListener statusListener, IOnGlassEventListener glassListener) 
	{
		// -1: no limit on the number of handles
		super(view, statusListener, glassListener, -1);
	}

	@Override
	protected void drawMeasure(Canvas c) 
	{
		// the temp variable that is reused to store point positions in the screen space
		float[] transformedPoints = 
			new float []{
					0,0,0,0
			};

		// path has an undefined length until 2 points define a segment
		int handleLimit = farrMeasureHandles.size();
		// Nothing is drawn until at least two handles form a segment.
		if(handleLimit < 2) {
			return;
		}

		//loop through every segment, and draw one at a time
		for(int i = 1; i < handleLimit; i++)
		{
			MeasureData pointA = farrMeasureHandles.get(i-1); 
			MeasureData pointB = farrMeasureHandles.get(i); 
			transformedPoints[0] = pointA.fPagePt.x;
			transformedPoints[1] = pointA.fPagePt.y;
			transformedPoints[2] = pointB.fPagePt.x;
			transformedPoints[3] = pointB.fPagePt.y;

			// mapPoints overwrites the array, so all four slots are refilled with page points
			// before each mapping.
			fView.getViewMatrix().mapPoints(transformedPoints);

			// With a null canvas, no lines are drawn, but the status is still computed below.
			if(c != null) {
				c.drawLine(transformedPoints[0], transformedPoints[1], 
						transformedPoints[2], transformedPoints[3], fGraphicAttrs.getMeasureLine());
			}
		}

		if(checkForCompatibleMeasureData()) 
		{
			// format units depending on if the metric flag is on
			String measureLength = null;
			String measureArea = null;

			calculateMeasure();

			if(fMeasuringDataPage != null)
			{
				measureLength = MeasureUtils.formatLength(fDistance, fMeasuringDataPage.getUnits());
				measureArea = MeasureUtils.formatArea(fArea, fMeasuringDataPage.getUnits());
			}

			if(measureLength == null)
				measureLength = formatWithPrecision(fDistance, 3);
			if(measureArea == null)
				measureArea = formatWithPrecision(fArea, 3);

			String pathLength = String.format(fView.getContext().getString(R.string.measuring_text_path), measureLength);
			String pathArea = String.format(fView.getContext().getString(R.string.measuring_text_path_area), measureArea);
			// if there are 3 or more points then the area will be non zero/undefined
			if(handleLimit > 2) {
				// The area is shown only for three or more handles. With two, the shoelace terms
				// cancel to 0.
				setStatus(pathLength + "\n" + pathArea);
			} else {
				setStatus(pathLength);
			}
		}
		// tally single discovery of the measuring tool finding a path or area to measure
		if(!fPathMeasuredTracked) {
			fPathMeasuredTracked = true;
			MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing", "multi_path_measured", 0);
		}
	}

	@Override
	protected void calculateMeasure() 
	{
		// path has an undefined length and undefined area until 2 points define a segment
		if(farrMeasureHandles.size() < 2) {
			fDistance = 0;
			fArea = 0;
			return;
		}

		// add up the distance between each point for the path length
		fDistance = 0;
		// Sums the straight segment lengths between consecutive handles. The path is not closed
		// here, unlike the area.
		for(int i = 1; i < farrMeasureHandles.size(); i++)
		{
			MeasureData pointA = farrMeasureHandles.get(i-1);
			MeasureData pointB = farrMeasureHandles.get(i);
			fDistance += PointMath.distance(pointA.fScaledDocumentPt, pointB.fScaledDocumentPt);
		}

		// calculate the area, as if the last point closed the loop to the first point
		fArea = 0.0f;

		// shoelace formula: sum of cross products of consecutive points
		for(int i = 1; i < farrMeasureHandles.size(); i++)
		{
			MeasureData pointA = farrMeasureHandles.get(i-1);
			MeasureData pointB = farrMeasureHandles.get(i);
			// For the square (0,0),(2,0),(2,2),(0,2), the terms are 0, 4 and 4. The closing term
			// adds 0, giving 8, and the area is 8/2 = 4.
			fArea += pointA.fScaledDocumentPt.x * pointB.fScaledDocumentPt.y - pointA.fScaledDocumentPt.y * pointB.fScaledDocumentPt.x;
		}

		// close the loop connecting the last point and the first point in the list
		MeasureData pointA = farrMeasureHandles.get(farrMeasureHandles.size() - 1);
		MeasureData pointB = farrMeasureHandles.get(0);
		fArea += pointA.fScaledDocumentPt.x * pointB.fScaledDocumentPt.y - pointA.fScaledDocumentPt.y * pointB.fScaledDocumentPt.x;

		// half the absolute value of the signed sum is the enclosed area
		fArea = Math.abs(fArea / 2);
	}

}

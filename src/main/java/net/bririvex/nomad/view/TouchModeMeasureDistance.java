package net.bririvex.nomad.view;

import android.graphics.Canvas;

import net.bririvex.nomad.R;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.vwcommon.utils.MeasureUtils;
import net.bririvex.vwcommon.utils.PointMath;

/******************************************************************************************
 * Touch mode for measuring the distance of a single segment path on a page.
 *
 */
public class TouchModeMeasureDistance extends TouchModeMeasuring
{
	/**
	 * Two handles define the single segment.
	 */
	public static final int MAX_HANDLES = 2;

	private float fDistance = 0;
	private boolean fMeasuredTracked = false;

	TouchModeMeasureDistance(DrawingRenderer view, IStatusListener statusListener, IOnGlassEventListener glassListener) 
	{
		super(view, statusListener, glassListener, MAX_HANDLES);
	}

	@Override
	protected void drawMeasure(Canvas c) 
	{
		// distance undefined unless two points exist
		if(farrMeasureHandles.size() != MAX_HANDLES) {
			return;
		}

		MeasureData txHandle1 = farrMeasureHandles.get(0); 
		MeasureData txHandle2 = farrMeasureHandles.get(1); 

		float[] transformedPoints = 
			new float[]{
				txHandle1.fPagePt.x, txHandle1.fPagePt.y, 
				txHandle2.fPagePt.x, txHandle2.fPagePt.y, 
		};
		// Converts page points to screen points in place before drawing.
		fView.getViewMatrix().mapPoints(transformedPoints);

		c.drawLine(transformedPoints[0], transformedPoints[1], 
				transformedPoints[2], transformedPoints[3], fGraphicAttrs.getMeasureLine());

		if(checkForCompatibleMeasureData()) 
		{
			calculateMeasure();

			// format units depending on if the metric flag is on
			String measureDistance = null;
			if(fMeasuringDataPage != null)
				measureDistance = MeasureUtils.formatLength(fDistance, fMeasuringDataPage.getUnits());
			// Falls back to three decimals when there is no page or the formatter returns null.
			if(measureDistance == null)
				measureDistance = formatWithPrecision(fDistance, 3);

			setStatus(String.format(fView.getContext().getString(R.string.measuring_text_distance), measureDistance));
		}

		// tally a single measuring tool discovery event
		if(!fMeasuredTracked) {
			fMeasuredTracked = true;
			MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing", "single_path_measured", 0);
		}
	}

	/**
	 * 
	 * recalculation of the distance between {@code fScaledDocumentPt} points
	 */
	@Override
	protected void calculateMeasure() 
	{
		// measurement undefined unless two points exist
		if(farrMeasureHandles.size() != MAX_HANDLES) {
			// Reset so an earlier distance is not reported when the handle count is wrong.
			fDistance = 0;
			return;
		}
		MeasureData txHandle1 = farrMeasureHandles.get(0); 
		MeasureData txHandle2 = farrMeasureHandles.get(1); 

		// Measured between scaled document points, not the page points used for drawing.
		fDistance = PointMath.distance(txHandle1.fScaledDocumentPt, txHandle2.fScaledDocumentPt);
	}

}

package net.bririvex.nomad.view;

import android.graphics.Canvas;
import android.graphics.PointF;

import net.bririvex.nomad.R;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.vwcommon.utils.MeasureUtils;
import net.bririvex.vwcommon.utils.PointMath;

/******************************************************************************************
 * Touch mode for measuring a two segment angle on a page.
 *
 */
public class TouchModeMeasureAngle extends TouchModeMeasuring
{
	/**
	 * Handles 1-2 and 2-3 form the two segments, so the second handle is the shared point.
	 */
	public static final int MAX_HANDLES = 3;
	private static final PointF sPoint = new PointF();

	private float fAngle;
	private boolean fMeasuredTracked = false;

	public TouchModeMeasureAngle(DrawingRenderer view, IStatusListener statusListener, IOnGlassEventListener glassListener)
	{
		super(view, statusListener, glassListener, MAX_HANDLES);
	}

	@Override
	protected void drawMeasure(Canvas c) 
	{
		// Nothing is drawn until exactly three handles exist.
		if(farrMeasureHandles.size() != MAX_HANDLES) {
			return;
		}

		MeasureData txHandle1 = farrMeasureHandles.get(0); 
		MeasureData txHandle2 = farrMeasureHandles.get(1); 
		MeasureData txHandle3 = farrMeasureHandles.get(2);
		
		float[] transformedPoints = 
			new float[]{
					txHandle1.fPagePt.x, txHandle1.fPagePt.y, 
					txHandle2.fPagePt.x, txHandle2.fPagePt.y, 
					txHandle3.fPagePt.x, txHandle3.fPagePt.y, 
			};
	
		
		// Converts page points to screen points in place before drawing.
		fView.getViewMatrix().mapPoints(transformedPoints);
		// line from handle 1 to handle 2
		c.drawLine(transformedPoints[0], transformedPoints[1], 
				transformedPoints[2], transformedPoints[3], fGraphicAttrs.getMeasureLine());
		// line from handle 2 to handle 3
		c.drawLine(transformedPoints[2], transformedPoints[3], 
				transformedPoints[4], transformedPoints[5], fGraphicAttrs.getMeasureLine());
	
		if(checkForCompatibleMeasureData()) 
		{
			calculateMeasure();

			// format units depending on if the metric flag is on
			String measureAngle = null;
			if(fMeasuringDataPage != null)
				measureAngle = MeasureUtils.formatAngle(fAngle, fMeasuringDataPage.getUnits());
			// Falls back to two decimals when there is no page or the formatter returns null.
			if(measureAngle == null)
				measureAngle = formatWithPrecision(fAngle, 2);

			setStatus(String.format(fView.getContext().getString(R.string.measuring_text_angle), measureAngle));
		}
		// tally a single measuring tool discovery event
		if(!fMeasuredTracked) {
			fMeasuredTracked = true;
			MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing", "angle_measured", 0);
		}
	}

	@Override
	protected void calculateMeasure() 
	{
		// measurement undefined unless three points exist
		if(farrMeasureHandles.size() != MAX_HANDLES) {
			// Reset so an earlier angle is not reported when the handle count is wrong.
			fAngle = 0 ;
			return;
		}

		MeasureData txHandle1 = farrMeasureHandles.get(0); 
		MeasureData txHandle2 = farrMeasureHandles.get(1); 
		MeasureData txHandle3 = farrMeasureHandles.get(2);

		// measure the angle between the three handles
		sPoint.set(0, 0); // reset the shared temp point before each calculation
		// The angle uses fVWDocumentPt, not the fPagePt values used for drawing.
		fAngle = PointMath.calcAng180Abs(PointMath.relativeCoords(sPoint, txHandle1.fVWDocumentPt,
				txHandle2.fVWDocumentPt, txHandle3.fVWDocumentPt));
	} 
}

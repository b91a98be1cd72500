/*
 * Builds rectangle annotations for the two-point drag mode: the superclass supplies the drag's
 * corners in screen coordinates, and these are converted to page coordinates before a
 * RectAnnotation is made and a creation metric is logged.
 */
package net.bririvex.nomad.view;

import android.graphics.PointF;
import android.os.Handler;

import net.bririvex.nomad.data.annotation.PageData;
import net.bririvex.nomad.data.annotation.RectAnnotation;
import net.bririvex.nomad.data.annotation.TwoEditPointsAnnotation;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;

public class TouchModeRect extends TouchMode2PointDragAnnotation {
	
	TouchModeRect(DrawingRenderer view, Handler handler) {
		super(view, handler);
	}

	@Override
	protected TwoEditPointsAnnotation createAnnotation(PageData pageData) {
		PointF topLeft = getTopLeft();
		PointF bottomRight = getBottomRight();

		// The array is packed as x,y pairs because mapScreenPointsToPagePoints converts it in
		// place, pair by pair. Indices 0–1 are therefore the top-left corner and 2–3 the
		// bottom-right corner.
		float[] points = new float[] {topLeft.x, topLeft.y, bottomRight.x, bottomRight.y};
		fView.mapScreenPointsToPagePoints(points);

		MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing", 
				"rectangle_annotation_created", 0L);
		return new RectAnnotation(new PointF(points[0],
				points[1]), new PointF(points[2], points[3]));
	}

} // end - TouchModeRect

/*
 * Creates an oval annotation bounded by the rectangle between the drag start and the finger.
 */
package net.bririvex.nomad.view;

import android.graphics.PointF;
import android.os.Handler;

import net.bririvex.nomad.data.annotation.OvalAnnotation;
import net.bririvex.nomad.data.annotation.PageData;
import net.bririvex.nomad.data.annotation.TwoEditPointsAnnotation;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;

public class TouchModeOval extends TouchMode2PointDragAnnotation {

	TouchModeOval(DrawingRenderer view, Handler handler)
	{
		super(view, handler);
	}
	
	@Override
	protected TwoEditPointsAnnotation createAnnotation(PageData data)
	{
		PointF topLeft = getTopLeft();
		PointF bottomRight = getBottomRight();
		// Corners are sorted in screen space before mapping. Example: down (50,20) with last
		// (10,80) gives corners (10,20) and (50,80). At touch down both corners equal the down
		// point.
		float pts[] = new float [] {topLeft.x, topLeft.y, bottomRight.x, bottomRight.y};
 		fView.mapScreenPointsToPagePoints(pts);
 		
        MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing",
        				"ellipse_annotation_created", 0);
		
		return new OvalAnnotation(new PointF(pts[0], pts[1]), 
								new PointF(pts[2], pts[3]));
	}

}

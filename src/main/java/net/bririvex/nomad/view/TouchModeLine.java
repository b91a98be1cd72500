/*
 * Creates a straight line annotation running from the drag start to the current finger position.
 */
package net.bririvex.nomad.view;

import android.graphics.PointF;
import android.os.Handler;

import net.bririvex.nomad.data.annotation.LineAnnotation;
import net.bririvex.nomad.data.annotation.PageData;
import net.bririvex.nomad.data.annotation.TwoEditPointsAnnotation;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;

public class TouchModeLine extends TouchMode2PointDragAnnotation {
	
	TouchModeLine(DrawingRenderer view, Handler handler)
	{
		super(view, handler);
	}
	
	@Override
	protected TwoEditPointsAnnotation createAnnotation(PageData data)
	{
		// Both screen points are mapped to page coordinates in one call. At touch down they are
		// equal, so the line starts at zero length until the base class moves its second end.
		float pts[] = new float [] {fDownX, fDownY, fLastX, fLastY};
		fView.mapScreenPointsToPagePoints(pts);
        MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing",
				"line_annotation_created", 0);

		return new LineAnnotation(new PointF(pts[0], pts[1]), 
								new PointF(pts[2], pts[3]));
	}

}

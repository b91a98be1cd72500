/*
 * Lets the user drag out a two-point annotation on the current page. A touch down asks the
 * subclass's createAnnotation for a temporary annotation. Each move maps the finger to page
 * coordinates and sets the annotation's second point. Releasing far enough from the start adds it
 * to the page data inside an undo event. Subclasses read the shared drag fields while building the
 * annotation.
 */
package net.bririvex.nomad.view;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;

import net.bririvex.nomad.data.GraphicAttributes;
import net.bririvex.nomad.data.annotation.PageData;
import net.bririvex.nomad.data.annotation.TwoEditPointsAnnotation;
import net.bririvex.nomad.data.annotation.UndoEvent;
import net.bririvex.nomad.data.annotation.UndoManager;

public abstract class TouchMode2PointDragAnnotation extends DrawingTouchMode {
	protected PageData fPageData = null;
	protected GraphicAttributes fGraphicAttrs = null;
	DrawingRenderer fView;
	/**
	 * Screen-pixel threshold, tested on each axis separately at touch up.
	 */
	static final float MIN_MOVE_DIST = 4.0f;
	protected float fDownX, fDownY;
	protected float fLastX, fLastY;
	boolean fDragging;
	/**
	 * Drawn by onDraw only while fDragging is set, and added to the page only on a long enough
	 * release.
	 */
	private TwoEditPointsAnnotation fTempAnnotation;
	/**
	 * Set on down and cleared on up or on disable, so move and up events without a matching down
	 * are ignored.
	 */
	private boolean fTouchedDown = false;
	Handler fResultEventHandler;

	TouchMode2PointDragAnnotation(DrawingRenderer av, Handler handler) {
		super(av);
		fView = av;
		fGraphicAttrs = GraphicAttributes.getInstance(fView.getContext());
		fResultEventHandler = handler;
	}

	@Override
	public void closeDocument() {
		fView = null;
	}

	@Override
	public void onPageActivated(int pagenum) {
		// Cached page data, which receives the committed annotation and is passed to
		// createAnnotation.
		fPageData = fView.getCurrentPage().getPageData();
	}

	@Override
	public void onDraw(DrawingRenderer view, Canvas c) {
		if (fDragging) {
			fTempAnnotation.draw(c, view.getViewMatrix(), fGraphicAttrs);
		}
	}

	@Override
	public void enable(boolean enable, boolean savestate) {
		if (!enable) {
			fTouchedDown = false;
		}
	}

	/*****************************************************************************************
	 * Get top left corner of rect formed by starting point of drag and current
	 * point of drag.
	 */
	protected PointF getTopLeft() {
		return new PointF(Math.min(fDownX, fLastX), Math.min(fDownY, fLastY));
	}

	/*****************************************************************************************
	 * Get bottom right corner of rect formed by starting point of drag and
	 * current point of drag.
	 */
	protected PointF getBottomRight() {
		return new PointF(Math.max(fDownX, fLastX), Math.max(fDownY, fLastY));
	}

	/*****************************************************************************************
	 * Create the current annotation.
	 */
	protected abstract TwoEditPointsAnnotation createAnnotation(PageData data);

	/*****************************************************************************************
	 * Handle touch events. Handles down, up, and drag events during the
	 * drawing_tool state.
	 */
	@Override
	public boolean onTouch(MotionEvent event) {
		// Events the base touch mode consumes are not handled here.
		if (super.onTouch(event)) {
			return false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			fTouchedDown = true;
			fDownX = event.getX();
			fDownY = event.getY();
			// The last point is set before createAnnotation, so subclasses reading both points
			// build a zero-size shape at the start.
			fLastX = fDownX;
			fLastY = fDownY;
			fDragging = true;
			fTempAnnotation = createAnnotation(fPageData);
			break;

		case MotionEvent.ACTION_MOVE:
			if (fTouchedDown) {
				fLastX = event.getX();
				fLastY = event.getY();
				
				float[] pts = new float[] { fLastX, fLastY };
				fView.mapScreenPointsToPagePoints(pts);
				// Only the second point follows the finger; the first stays where createAnnotation
				// placed it.
				fTempAnnotation.getSecondPoint().set(pts[0], pts[1]);
				fView.invalidate();
				
			}
			break;

		case MotionEvent.ACTION_UP:
			if (fTouchedDown) {
				fDragging = false;
				// The distance uses the up event's position, not fLastX/fLastY. Example: down
				// (10,10) and up (13,16) commits, because 6 > 4.
				if ((Math.abs(fDownX - event.getX()) > MIN_MOVE_DIST)
						|| (Math.abs(fDownY - event.getY()) > MIN_MOVE_DIST)) {
					UndoManager um = fView.getCurrentPage().getPageData()
							.getUndoManager();
					// Adding and recording in one undo event lets the annotation be undone as a
					// unit.
					UndoEvent undo = um.startUndoEvent();
					fPageData.add(fTempAnnotation);
					undo.addAnnotation(fTempAnnotation);
					um.endUndoEvent();
					fResultEventHandler.sendMessage(fResultEventHandler
							.obtainMessage(4));
				}
				// Redraws even without a commit, so the temporary shape, no longer drawn once
				// fDragging is false, disappears.
				fView.invalidate();
				
				fTouchedDown = false;
			}
			break;
		}
		return false;
	}

}

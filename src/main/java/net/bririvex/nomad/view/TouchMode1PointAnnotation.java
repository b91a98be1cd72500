/*
 * Places a text annotation where the user touches and lets them drag it before it is committed.
 * The down adds a TextAnnotation with a predefined message to the active page's data, and moves
 * shift it in page coordinates. The up opens the annotation for editing, records an undo event and
 * notifies the result handler. onPageActivated must run before a down, since the annotation goes
 * into fPageData.
 */
package net.bririvex.nomad.view;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;

import net.bririvex.nomad.data.annotation.Annotation;
import net.bririvex.nomad.data.annotation.PageData;
import net.bririvex.nomad.data.annotation.TextAnnotation;
import net.bririvex.nomad.data.annotation.UndoManager;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.utils.StringUtils;

public class TouchMode1PointAnnotation extends DrawingTouchMode {

	static final float MAX_MOVE_DIST = 8f;	
	
	DrawingRenderer fView;
	private boolean fTouchedDown;
	private PageData fPageData = null;
	private Annotation fAnnotation;
	private Handler fResultEventHandler;
	private float fDownX;
	private float fDownY;
	private float fLastX;
	private float fLastY;
	
	TouchMode1PointAnnotation(DrawingRenderer view, Handler resultEventHandler) {
		super(view);
		
		fTouchedDown = false;
		fView = view;
		fResultEventHandler = resultEventHandler;
	}

	/**
	 * Deactivating clears fTouchedDown, so a later up cannot commit an annotation begun in this
	 * mode.
	 */
	@Override
    public void enable(boolean activate, boolean restoreData) {
        if (!activate) {
        	// abort any annotation placement in progress
        	fTouchedDown = false;
        }
    }
    
    @Override
    public void closeDocument()
    {
    	fView = null;
    }
 
	@Override
    public void onDraw(DrawingRenderer view, Canvas canvas) {
	}

	@Override
	public void onPageActivated(int page_index)
	{
		fPageData = fView.getCurrentPage().getPageData();
	}

	@Override
	public boolean onTouch(MotionEvent e) {
		// The base consumes navigation gestures and returns true for every fresh down, so the down
		// branch below runs only when the base replays its held-back down with fLock set.
		if (super.onTouch(e))
			return false;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			fTouchedDown = true;
			fDownX = e.getX();
			fDownY = e.getY();
			
			float [] fPts = new float[2];
			fPts[0] = e.getX();
			fPts[1] = e.getY();
			// Converts in place from screen pixels to page coordinates, so stored positions do not
			// depend on the current zoom and pan.
			fView.mapScreenPointsToPagePoints(fPts);
			
			String message = StringUtils.predefinedMessageForAnnotation();

			fLastX = fPts[0];
			fLastY = fPts[1];
			fAnnotation = TextAnnotation.newInstance(message, new PointF(fPts[0], fPts[1]), fView.getCurrentPage().getPageWidth());
			fPageData.add((TextAnnotation) fAnnotation);
			
			fView.invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			float [] fptsMove = new float[2];
			fptsMove[0] = e.getX();
			fptsMove[1] = e.getY();
			fView.mapScreenPointsToPagePoints(fptsMove);
			// Moves by the page-coordinate change since the last event; for example, going from
			// (10, 10) to (13, 7) offsets the annotation by (3, -3).
			fAnnotation.offset(fptsMove[0] - fLastX, fptsMove[1] - fLastY);
			fLastX = fptsMove[0];
			fLastY = fptsMove[1];
			fView.invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (fTouchedDown)
			{
				fPageData.editAnnotation(fView, fPageData.getAnnotationIndex(fAnnotation), false);
				UndoManager undoManager = fView.getCurrentPage().getPageData().getUndoManager();
				undoManager.startUndoEvent().addAnnotation(fAnnotation);
				undoManager.endUndoEvent();
			
				fResultEventHandler.sendMessage(fResultEventHandler.obtainMessage(4));	
				MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing", "text_annotation_created", 0);
				fTouchedDown = false;
			}
			// Cleared on every up, so each gesture starts from a new down.
			fAnnotation = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return false;
	}

}

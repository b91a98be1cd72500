/*
 * Base touch handling for the drawing modes: it pans and pinch-zooms the DrawingRenderer and
 * returns true from onTouch for the events it consumes, so an overriding subclass acts only on the
 * rest. After a down it swallows a resource-defined number of moves to see whether a second finger
 * arrives. If none does, the held down is replayed through the overridable onTouch with fLock set.
 * That makes the base return false, so the subclass handles the event.
 */
package net.bririvex.nomad.view;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.ArrayList;
import java.util.List;

import net.bririvex.nomad.R;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;

/**
 * Manage touch screen events for PDF viewer
 */
public abstract class DrawingTouchMode {
    
	public static class SaveData {		
	}

	private boolean fCanMove;
	private boolean fIsScaling = false;
	private boolean fIsSwiping = false;
	private int fPointerIndex;
	private ScaleListener fScaleListener;
	private ScaleGestureDetector fScaleDetector;
	private PointF fTranslateLastTouch = new PointF();
	private PointF fInitialPanTouch = new PointF();
	private DrawingRenderer fView;
	private int fStepsWaitToZoom;
	private boolean fTouchDown = false;
	private boolean fLock;
	/**
	 * Events held back during the zoom wait or while scaling; each is an obtained copy and must be
	 * recycled when the list is cleared.
	 */
	private List<MotionEvent> fMissed = new ArrayList<MotionEvent>();
	
	public static final int ZOOM_CHECK_DELTA = 155;
	public static final int MOVE_DELTA 	 = 5;	
	
    /**
     * Scale listener that invalidates and updates viewport
     */
    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
			// Pinch input is ignored until onTouch has seen a second finger during the zoom wait.
			if (!fIsScaling)
				return true;
            float scaleFactor = detector.getScaleFactor();
            // Scales around the last panned touch point rather than the detector's focus.
            fView.postScaleView(scaleFactor, fTranslateLastTouch.x, fTranslateLastTouch.y);
            if (fView.isPageEntirelyInScreen())
            	fView.translateCenter();
            else
            	if (fView.shouldZoomHorizontalCenter())
    				 fView.centerHorizontally();
    				
            fView.invalidate();;
            return true;
        }
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
    }

    /**
     * Creates new touch mode
     *
     * @param view    view to modify
     */
    public DrawingTouchMode(DrawingRenderer view) {
        fView = view;
        fScaleListener = new ScaleListener();
        fScaleDetector = new ScaleGestureDetector(fView.getContext(), fScaleListener);
        fLock = false;
    }
    
    public void closeDocument() {
    	fScaleListener = null;
    	fScaleDetector = null;
    	fView = null;
    }

	public abstract void onPageActivated(int pageindex);
    
	/**
	 * Example: with the down and fTranslateLastTouch at (100, 100), a move to (300, 110) exceeds
	 * 155 on x, latches fCanMove and, when translation is allowed, shifts by (200, 10). The x
	 * shift becomes 0 while scaling with horizontal centering, and the y shift becomes 0 when the
	 * page fits its height.
	 */
	protected void movePdf(float x, float y) {
		if (fCanMove || 
			Math.abs( x - fInitialPanTouch.x ) > ZOOM_CHECK_DELTA || 
			Math.abs( y - fInitialPanTouch.y ) > ZOOM_CHECK_DELTA) {
			fCanMove = true;
			if (Math.abs( x - fTranslateLastTouch.x ) > MOVE_DELTA || 
					Math.abs( y - fTranslateLastTouch.y ) > MOVE_DELTA) {
				if (!fIsScaling || fView.canTranslate())
					fView.postTranslateView((fView.shouldZoomHorizontalCenter() && fIsScaling) ? 0 : x - fTranslateLastTouch.x, 
						(!fView.fitsHeight()) ? y - fTranslateLastTouch.y : 0);
				fIsSwiping = true;
				fTranslateLastTouch.set(x, y);
				fView.invalidate();
			}
		}

	}
	    
    public boolean onTouch(MotionEvent event) {
        // Let the scale gesture detector inspect all events
        fScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (fLock)
				return false;
			for (MotionEvent m : fMissed) {
				m.recycle();
			}
			fMissed.clear();
			// The down is copied because the framework reuses MotionEvent objects, and it is
			// replayed if the gesture turns out not to be a zoom.
			fMissed.add(MotionEvent.obtain(event));
			fPointerIndex = event.getActionIndex();
			fCanMove = false;
			// Number of ACTION_MOVE events swallowed while waiting for a second finger; for
			// example, 3 means the first three moves are consumed without being stored.
			fStepsWaitToZoom = fView.getResources().getDimensionPixelSize(R.dimen.pdf_zoom_threshold);
			fIsScaling = false;
			fIsSwiping = false;
			fTouchDown = true;
			fInitialPanTouch.set(event.getX(), event.getY());
			fTranslateLastTouch.set(event.getX(), event.getY());
			fView.startInteracting();
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			
			if (fIsScaling || fStepsWaitToZoom > 0 || event.getPointerCount() > 1) {
				if (fStepsWaitToZoom > 0) {
					if (event.getPointerCount() > 1) {
						fIsScaling = true;
					}
				}
					// hold back events until it is clear whether this gesture is a zoom
					if (fStepsWaitToZoom > 0) {
						fStepsWaitToZoom--;
						if (!fIsScaling && fStepsWaitToZoom == 0)
						{
							fLock = true;
							for (MotionEvent m : fMissed) {
								onTouch(m);
								m.recycle();
							}
							fMissed.clear();
							fLock = false;
						}
						return true;
					}
					if (fIsScaling) {					
						// While scaling, the tracked pointer also pans the page, and each such
						// move is kept in fMissed.
						if (fTouchDown && fPointerIndex != MotionEvent.INVALID_POINTER_ID) {
								movePdf(event.getX(fPointerIndex), event.getY(fPointerIndex));
								fMissed.add(MotionEvent.obtain(event));
								return true;
						}
					}
			}
			return false;
		case MotionEvent.ACTION_POINTER_UP:
			// Only the lifting of the tracked pointer matters; with three or more fingers, the pan
			// anchor moves to pointer 1 and pointer 0 becomes the tracked one.
			if (event.getActionIndex() == fPointerIndex) {
				if (event.getPointerCount() == 1) {
					handleActionUp();
					fPointerIndex = MotionEvent.INVALID_POINTER_ID;
				} else if (event.getPointerCount() == 2) {
					MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing", "multi_finger_pan_or_zoom", 0);
				} else {
					fInitialPanTouch.set(event.getX(1), event.getY(1));
					fPointerIndex = 0;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (fLock)
				return false;
			fTouchDown = false;
			// Re-entering with fLock set makes the nested call return false at ACTION_UP, and
			// because onTouch can be overridden, that call lets a subclass see the up before the
			// held moves are dropped.
			if (fIsScaling) {
				fLock = true;
				onTouch(event);
				fLock = false;
				for (MotionEvent m : fMissed) {
					m.recycle();
				}
				fMissed.clear();
				fIsScaling = false;
				handleActionUp();
				return true;
			} else {
				fLock = true;
				// A tap shorter than the zoom wait ends here with its down still held, so the down
				// is replayed before this up is returned as unhandled.
				for (MotionEvent m : fMissed) {
					onTouch(m);
				}
				fLock = false;
				for (MotionEvent m : fMissed) {
					m.recycle();
				}
				fMissed.clear();
			}
			return false;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return false;
	}

	private void handleActionUp() {
		if (fView.shouldCenterPage())
			fView.animateCenterPage();
		fCanMove = false;
	}

	/**
	 * Draws the mode's overlay onto the canvas
	 */
    public abstract void onDraw(DrawingRenderer view, Canvas canvas);

	public abstract void enable(boolean enabled, boolean restoreData);

	public void clear() {
	}

	public SaveData getSaveData() {
		return null;
	}
	
	public void restoreSaveData(SaveData saveData) {
	}
}

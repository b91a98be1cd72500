package net.bririvex.nomad.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.qoppa.android.pdf.PDFException;
import com.qoppa.android.pdf.annotations.Link;
import com.qoppa.android.pdfProcess.PDFPage;
import com.qoppa.android.pdfViewer.actions.Action;
import com.qoppa.android.pdfViewer.actions.GotoPageAction;
import com.qoppa.android.pdfViewer.actions.URLAction;

import net.bririvex.nomad.data.annotation.Annotation;
import net.bririvex.nomad.data.annotation.CompoundAnnotation;
import net.bririvex.nomad.data.annotation.PageData;
import net.bririvex.nomad.data.annotation.UndoManager;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.utils.NomadLogger;

/**
 * Touch mode for panning and selection. With nothing selected, a drag pans the page. With a
 * selection, a drag moves the annotation or one of its edit points. A tap selects a child
 * annotation or follows a PDF link, and a double tap zooms.
 */
class TouchModePan extends DrawingTouchMode {

	/**
	 * Measured in page units from the touch-down point. Reaching it exactly already counts as a
	 * drag. Panning does not use it: any move while nothing is selected ends the tap.
	 */
	private static final double TAP_THRESHOLD = 50; // once the user drags more
													// than this distance,
													// we will consider
													// it a drag rather than a
													// tap

	private PointF fTranslateLastTouch = new PointF();
	private DrawingRenderer fView;
	private PageData fPageData = null;
	private int fPageActivated;

	private GestureDetector fTapDetector;
	private Handler fResultEventHandler;

	private Annotation fSelectedChild;
	private boolean fTouchDown = false;

	// points the place where one of the fingers first touched down
	private float fTouchDownX;
	private float fTouchDownY;
	private boolean fIsTap;

	// last touch location, in page coordinates
	private float fLastX;
	private float fLastY;

	// the index of the pointer that we are tracking
	private int fPointerIndex;

	// the index of the EditPoint that is currently being dragged
	private int fCurrentDraggedEditPointIndex;

	private UndoManager fUndoManager;

	TouchModePan(DrawingRenderer view, Handler handler) {
		super(view);
		fView = view;
		Context context = fView.getContext();
		fTapDetector = new GestureDetector(context, new GestureListener());
		fResultEventHandler = handler;
		fCurrentDraggedEditPointIndex = -1;
		fPageActivated = -1;
	}

	@Override
	public void enable(boolean enabled, boolean restore) {
		if (enabled) {
			return;
		}

		if (fPageData == null) {
			return;
		}

		fPageData.deselectAll();
	}

	@Override
	public void closeDocument() {
		fPageData = null;
		fView = null;
		fResultEventHandler = null;
	}

	@Override
	public void onPageActivated(int pageNum) {
		fPageActivated = pageNum;
		fPageData = fView.getCurrentPage().getPageData();
	}

	@Override
	public boolean onTouch(MotionEvent e) {
		if (super.onTouch(e)) {
			return false;
		}

		// Stays -1 until onPageActivated, so touches are ignored before any page is active.
		if (fPageActivated == -1)
			return false;

		// map the touch point to page coordinates
		float[] touchPoint = new float[] { e.getX(), e.getY() };

		fView.mapScreenPointsToPagePoints(touchPoint);

		// The detector sees every event, even ones with more than two pointers that are dropped
		// just below, so double taps are still detected.
		fTapDetector.onTouchEvent(e);

		int action = e.getActionMasked();

		// ignore gestures with more than two pointers
		if (e.getPointerCount() > 2) {
			return false;
		}

		// Fetched on every event so undo steps go to whichever page is current.
		fUndoManager = fView.getCurrentPage().getPageData().getUndoManager();

		switch (action) {
		case MotionEvent.ACTION_CANCEL:
			handleActionCancel();
			break;
		case MotionEvent.ACTION_DOWN:
			handleActionDown(e, touchPoint);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			handleActionPointerUp(e);
			break;
		case MotionEvent.ACTION_MOVE:
			// fPointerIndex is -1 once the tracked finger has lifted, so moves are ignored until
			// the next ACTION_DOWN.
			if (fTouchDown && fPointerIndex != -1) {
				handleActionMove(e, touchPoint);
			}
			break;
		case MotionEvent.ACTION_UP:
			handleActionUp(touchPoint);
			break;
		default:
			break;
		}

		// This runs after the handlers, so during a move fLastX/fLastY still hold the previous
		// event's point and moveAnnotation offsets by the change since then.
		fLastX = touchPoint[0];
		fLastY = touchPoint[1];
		return false;
	}

	private void handleActionDown(MotionEvent e, float[] touchPoint) {
		// When we touch down begin tracking the touch event
		fLastX = fTouchDownX = touchPoint[0];
		fLastY = fTouchDownY = touchPoint[1];
		fTouchDown = true;
		fIsTap = true;
		fCurrentDraggedEditPointIndex = -1;
		fPointerIndex = e.getActionIndex();

		// check if an annotation is currently selected
		fSelectedChild = getSelectedChild();
		// While the view is animating, a touch that misses the selection starts no pan.
		if (fSelectedChild != null || fView.isAnimating()) {
			// if the finger is on the currently selected annotation
			if (fSelectedChild != null && fSelectedChild
					.isOnPoint(touchPoint[0], touchPoint[1], 1 / fView.getScale())) {
				// -1 means no edit point was hit, so the whole annotation moves.
				fCurrentDraggedEditPointIndex = fSelectedChild
						.getTouchedEditPointIndex(touchPoint[0],
								touchPoint[1], 1 / fView.getScale());

				// Tells the annotation that the user is starting to 'drag' the
				// edit point now so it can store any information that might be
				// necessary to draw right now
				Annotation drag = fPageData.getSelected();
				// The call goes to the top-level selection, while the edit point index came from
				// its selected child.
				if (isDraggingEditPoint()) {
					drag.startMoveEditPoint(fCurrentDraggedEditPointIndex,
							fUndoManager);
				} else {
					drag.startMove(fUndoManager);
				}
			}
		} else {
			// on ACTION_DOWN make a copy of the current pan location
			// (touch point)
			fTranslateLastTouch = new PointF(e.getX(), e.getY());
			// The screen coordinates stored just above are the centre that onDoubleTap zooms
			// around.
			fView.startInteracting();
		}
	}

	private void handleActionMove(MotionEvent e, float[] touchPoint) {
		if (fSelectedChild == null && e.getPointerCount() > 0) {
			movePdf(e.getX(fPointerIndex), e.getY(fPointerIndex));
			fIsTap = false;
		} else if (fSelectedChild != null) {
			moveAnnotation(touchPoint);
		}
	}

	private void handleActionPointerUp(MotionEvent e) {
		// Only lifting the tracked finger ends the drag. Lifting the other finger is ignored.
		if (e.getActionIndex() != fPointerIndex) {
			return;
		}
		
		animatePageIfNecessary();

		if (isDraggingEditPoint()) {
			Annotation drag = fPageData.getSelected();
			drag.stopMoveEditPoint(fCurrentDraggedEditPointIndex, fUndoManager);
		}

		fCurrentDraggedEditPointIndex = -1;
		// Blocks further ACTION_MOVE handling until a new ACTION_DOWN.
		fPointerIndex = -1;
	}

	private void handleActionUp(float[] touchPoint) {
		animatePageIfNecessary();

		// refresh the currently selected child
		fSelectedChild = getSelectedChild();

		// The hit test uses the lift point, but the child lookup uses the touch-down point.
		Annotation parent = fPageData.getTouchedAnnotation(
				touchPoint[0], touchPoint[1], 1 / fView.getScale());
		// tapping on a child of compound annotation
		if (fIsTap && parent != null) {
			Annotation touchedChild = parent.getTouchedChild(fTouchDownX,
					fTouchDownY, 1 / fView.getScale());
			// Tapping the child that is already selected changes nothing.
			if (touchedChild != null && fSelectedChild != touchedChild) {
				if (parent.isCompound()) {
					CompoundAnnotation compound = (CompoundAnnotation) parent;
					compound.setSelectedChild(touchedChild);
				}
				swapSelectAnnotation(touchedChild);
			}
		}

		// Tells the annotation that the user is stopping the edit point
		if (isDraggingEditPoint() && fSelectedChild != null) {
			Annotation drag = fPageData.getSelected();
			drag.stopMoveEditPoint(fCurrentDraggedEditPointIndex, fUndoManager);
		}

		// so that next touch down event won't try to manipulate existing edit
		// point
		fCurrentDraggedEditPointIndex = -1;

		deselectAnnotationIfNecessary(touchPoint);

		// We handle clicking links in here, only on a tap
		// don't choose links on top of annotations
		if (fIsTap && fSelectedChild == null) {
			handleLinkSelection(touchPoint);
		}
	}

	private void handleActionCancel() {
		animatePageIfNecessary();
		
		// Tells the annotation that the user is stopping the edit point
		if (isDraggingEditPoint()) {
			Annotation drag = fPageData.getSelected();
			drag.stopMoveEditPoint(fCurrentDraggedEditPointIndex, fUndoManager);
		}
		// so that next touch down event won't try to manipulate existing edit
		// point
		fCurrentDraggedEditPointIndex = -1;
	}

	/**
	 * When a tap happens not on the currently selected annotation, then the
	 * annotation is to be deselected.
	 * 
	 * @param touchPoint
	 *            in page coordinates
	 */
	private void deselectAnnotationIfNecessary(float[] touchPoint) {
		// The tolerance is 1/scale page units. At scale 2 it is 0.5, so it shrinks in page units
		// as the user zooms in.
		if (fIsTap && fSelectedChild != null 
				&& !fSelectedChild.isOnPoint(touchPoint[0], touchPoint[1],
						(1 / fView.getScale()))) {
			fSelectedChild.setIsSelected(false);
			updateUI();
		}
	}

	private boolean isDraggingEditPoint() {
		return this.fCurrentDraggedEditPointIndex != -1;
	}

	private void animatePageIfNecessary() {
		// Clearing fTouchDown makes animatePage run once per gesture, even when ACTION_POINTER_UP
		// and ACTION_UP both arrive.
		if (fTouchDown) {
			fTouchDown = false;
			fView.animatePage();
		}
	}

	/**
	 * Returns the selected child of the selected compound annotation, the
	 * selected annotation itself if it isn't compound, or null when no
	 * annotation is selected.
	 */
	private Annotation getSelectedChild() {
		Annotation parent = fPageData.getSelected();
		if (parent != null && parent.isCompound()) {
			CompoundAnnotation ca = (CompoundAnnotation) parent;
			parent = ca.getSelectedChild();
		}
		return parent;
	}

	/**
	 * Deselects the current child annotation and selects the given one instead.
	 */
	private void swapSelectAnnotation(Annotation annotation) {
		// Deselect the previously selected annotation if any
		if (fSelectedChild != null) {
			fSelectedChild.setIsSelected(false);
		}
		annotation.setHandler(fView.getRendererHandler());
		fSelectedChild = annotation;
		fSelectedChild.setIsSelected(true);
		updateUI();
	}

	private void updateUI() {
		updateSelectionActionMode();
		fView.invalidate();
	}

	/**
	 * If an edit point of the selected annotation is being dragged, move it,
	 * otherwise move the whole selected annotation.
	 * 
	 * @param touchPoint
	 *            , in page coordination
	 */
	private void moveAnnotation(float[] touchPoint) {
		// Measured from touch-down, not from the previous point, so a slow drag still ends the tap
		// once it has gone far enough.
		float dx = fTouchDownX - touchPoint[0];
		float dy = fTouchDownY - touchPoint[1];

		if (TAP_THRESHOLD <= Math.sqrt(dx * dx + dy * dy)) {
			fIsTap = false;
		}

		Annotation drag = fPageData.getSelected();
		if (fSelectedChild != null && fCurrentDraggedEditPointIndex == -1) {
			drag.offset(touchPoint[0] - fLastX, touchPoint[1] - fLastY);
			fView.invalidate();
		} else if (isDraggingEditPoint()) {
			// Gets both the change since the last event and the absolute page position.
			drag.moveEditPoint(fCurrentDraggedEditPointIndex,
					touchPoint[0] - fLastX, touchPoint[1] - fLastY,
					touchPoint[0], touchPoint[1]);
		}
	}

	@Override
	public void onDraw(DrawingRenderer renderer, Canvas canvas) {
	}

	private void handleLinkSelection(float[] touchPoint) {
		PDFPage page = fView.getDrawingDocument().getPage(fView.getActivePage());
		try {
			for (com.qoppa.android.pdf.annotations.Annotation anno : page.getAnnotations()) {
				if (anno instanceof Link) {
					if (handleAnnotationLink(touchPoint, page, anno))
						break;
				}
			}
		} catch (PDFException e) {
			// Any read failure stops checking the remaining annotations, so no link is followed.
			NomadLogger.INSTANCE.logError("Bririvex",
					"We could not read this annotation type that was clicked on.");
		}
	}

	private boolean handleAnnotationLink(float[] sketchPoint, PDFPage page,
			com.qoppa.android.pdf.annotations.Annotation anno)
			throws PDFException {
		if (!anno.getRectangle().contains(sketchPoint[0], sketchPoint[1]))
			return false;

		for (Action action : anno.getActions(page)) {
			// The first supported action wins. Other action types are skipped.
			if (executeAction(action)) { // only process one action per link
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Executes the specific action
	 * 
	 * @param pdfAction
	 *            Action that we should process.
	 * @return true if action has completed or it's being handled and false
	 *         otherwise.
	 */
	private boolean executeAction(Action pdfAction) {
		if (pdfAction instanceof URLAction) {
			String url = ((URLAction) pdfAction).getURL();
			Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
			fView.getContext().startActivity(i);
			return true;
		} else if (pdfAction instanceof GotoPageAction) {
			int pageIndex = ((GotoPageAction) pdfAction).getPage()
					.getPageIndex();
			fView.goToPage(pageIndex);
			return true;
		}
		return false;
	}
	
	/**
	 * Updates the action mode with the currently selected annotation. Remember
	 * that in the activity we should select the correct annotation to edit when
	 * we're going to launch a selection mode.
	 */
	private void updateSelectionActionMode() {
		// Picks message 0 or 1 only by whether something is selected.
		if (fPageData.getSelected() != null) {
			fResultEventHandler.sendMessage(fResultEventHandler
					.obtainMessage(0));
		} else {
			fResultEventHandler
					.sendMessage(fResultEventHandler
							.obtainMessage(1));
		}
	}
	
	/**
	 * 
	 * This class handles user gestures for zooming.
	 *
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * When the user double taps the screen, this zooms.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// can't zoom in while the user is editing an annotation
			if (fPageData.getSelected() != null) {
				// Consumes the double tap without zooming or tracking while an annotation is
				// selected.
				return true;
            } else {
            	MetricsEventHandler.trackEvent("USER_ACTION_Android", 
            			"drawing", "double_tap_zoom_in", 0L);
            }
			// zoom by a factor of two around the last touch location
			fView.postScaleView(
					2,
					fTranslateLastTouch.x,
					fTranslateLastTouch.y);

			
			fView.invalidate();

			return true;

		}
	}

}

/*
 * Turns freehand strokes into pen or redline annotations. Touches are mapped to page coordinates
 * and fed to a Recognizer, which also draws the stroke in progress. On release, the recognized
 * shape is added to the page data, the handler is notified, and an undo event is recorded.
 * onPageActivated must run before touches have any effect, since it creates the Recognizer.
 * closeDocument drops the view, so no calls should follow it.
 */
package net.bririvex.nomad.view;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;

import net.bririvex.nomad.data.GraphicAttributes;
import net.bririvex.nomad.data.annotation.Annotation;
import net.bririvex.nomad.data.annotation.AnnotationWithText;
import net.bririvex.nomad.data.annotation.PageData;
import net.bririvex.nomad.data.annotation.Recognizer;
import net.bririvex.nomad.data.annotation.UndoManager;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.nomad.pdfviewer.PdfPage;
import net.bririvex.utils.StringUtils;

public class TouchModeRedline extends DrawingTouchMode {
	protected GraphicAttributes fGraphicAttrs = null;
	protected PageData fPageData = null;

	DrawingRenderer fView;

	private boolean fTouchedDown = false;
	private Recognizer fRecognizer;

	/**
	 * handler to notify actions, such as showing the annotation action mode
	 */
	Handler fResultEventHandler;
	
	/**
	 * determines if this is pen annotation or redline annotation
	 */
	private boolean fAddText;

	/**
	 * 
	 * @param view
	 * @param withText
	 *            true if redline text mode, false if pen annotation
	 */
	public TouchModeRedline(DrawingRenderer view, boolean withText,
			Handler handler) {
		super(view);
		fView = view;
		fGraphicAttrs = GraphicAttributes.getInstance(view.getContext());
		fAddText = withText;
		fResultEventHandler = handler;
	}

	@Override
	public void enable(boolean enabled, boolean restore) {
		// Clearing the flag means that an ACTION_UP arriving without a fresh ACTION_DOWN adds no
		// annotation.
		if (!enabled) {
			fTouchedDown = false;
			fView.invalidate();
		}
	}

	@Override
	public void closeDocument() {
		fGraphicAttrs = null;
		fPageData = null;
		fRecognizer = null;

		fView = null;
	}

	@Override
	public void onPageActivated(int pageNum) {
		PdfPage page = fView.getCurrentPage();
		fPageData = page.getPageData();
		// Each activated page gets its own Recognizer, sized to that page, so stroke state never
		// carries across pages.
		fRecognizer = new Recognizer(page.getPageWidth(), page.getPageHeight());
	}

	@Override
	public void onDraw(DrawingRenderer view, Canvas canvas) {
		if (fRecognizer != null) {
			fRecognizer.draw(canvas, view.getViewMatrix(), fGraphicAttrs);
		}
	}

	@Override
	public boolean onTouch(MotionEvent e) {
		if (super.onTouch(e)) {
			return false;
		}

		// With no page activated there is no recognizer, and touches are ignored.
		if (fRecognizer == null) {
			return false;
		}

		int action = e.getAction() & MotionEvent.ACTION_MASK;

		float[] touchPoint = new float[] { e.getX(), e.getY() };

		fView.mapScreenPointsToPagePoints(touchPoint);

		if (action == MotionEvent.ACTION_DOWN) {
			fTouchedDown = true;
			fRecognizer.onMotionDown(touchPoint[0], touchPoint[1]);
		} else if (action == MotionEvent.ACTION_UP) {
			// Only a stroke that began with ACTION_DOWN in this mode is completed.
			if (fTouchedDown) {
				fTouchedDown = false;

				fRecognizer.onMotionUp(touchPoint[0], touchPoint[1]);

				// A null result means nothing usable was recognized. The view is still invalidated
				// below.
				Annotation annotation = fRecognizer.getCollectedShapeDefinition(
						fView.getViewMatrix(), fAddText);
				if (annotation != null) {
					addAnnotation(annotation);
				}

				fView.invalidate();
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (fTouchedDown) {
				boolean invalidated = false;
				// A MOVE event batches earlier samples. Feeding them oldest first and then the
				// current point keeps the stroke in order. The call sits before the || so that
				// every point reaches the recognizer even after one reports a change.
				for (int h = 0; h < e.getHistorySize(); h++) {
					float[] historicPoint = new float[] {
							e.getHistoricalX(h), e.getHistoricalY(h) };
	
					fView.mapScreenPointsToPagePoints(historicPoint);
	
					// feed every historical point to the recognizer
					invalidated = fRecognizer.onMotionMove(historicPoint[0],
									historicPoint[1]) || invalidated;
				}
				invalidated = fRecognizer.onMotionMove(touchPoint[0], touchPoint[1])
						|| invalidated;
	
				if (invalidated) {
					fView.invalidate();
				}
			}
		}
		return false;
	}
	
	private void addAnnotation(Annotation annotation) {
		// The index returned by add is what editAnnotation uses to open this annotation.
		int index = fPageData.add(annotation);
		
		// Text mode requires the recognizer to return an AnnotationWithText, because of the cast
		// below.
		if (fAddText) {
			// apply the predefined default comment
			((AnnotationWithText) annotation).applyComment(StringUtils
					.predefinedMessageForAnnotation());
			fPageData.editAnnotation(fView, index, false);
			MetricsEventHandler.trackEvent("USER_ACTION_Android", 
					"drawing", "redline_annotation_created", 0L);
		} else {
			MetricsEventHandler.trackEvent("USER_ACTION_Android", 
					"drawing", "pen_annotation_created", 0L);
		}

		fResultEventHandler.sendMessage(fResultEventHandler
				.obtainMessage(4));
		// startUndoEvent and endUndoEvent must be paired, so that the addition is recorded as a
		// single undo event.
		UndoManager undoManager = fView.getCurrentPage().getPageData()
				.getUndoManager();
		undoManager.startUndoEvent().addAnnotation(annotation);
		undoManager.endUndoEvent();
	}
}

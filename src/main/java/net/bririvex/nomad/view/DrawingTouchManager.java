/*
 * Routes the touches and drawing of one DrawingRenderer to whichever of ten DrawingTouchMode
 * objects is active. The mode constants are indices into fModes, so the constructor's add order
 * must match them. Switching modes disables the old mode, enables the new one and redraws the
 * view. Save data, touches and drawing go only to the active mode, while page activation and
 * closing reach every mode.
 */
package net.bririvex.nomad.view;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawingTouchManager implements View.OnTouchListener {

	public static final int PAN_MODE 			= 0;
	public static final int MEASURE_DISTANCE_MODE = 1;
	public static final int MEASURE_ANGLE_MODE = 2;
	public static final int MEASURE_PATH_MODE	= 3;
	public static final int REDLINE_MODE		= 4;
	public static final int FREEHAND_MODE		= 5;
	public static final int TEXT_MODE			= 6;
	public static final int LINE_MODE           = 7;
	public static final int RECT_MODE           = 8;
	public static final int OVAL_MODE           = 9;
	private int fActiveMode;
	private ArrayList<DrawingTouchMode> fModes;
	private DrawingRenderer fView;

	public DrawingTouchManager(DrawingRenderer view, 
			Handler resultEventHandler, 
			IStatusListener statusListener,
			IOnGlassEventListener glassEventListener) {
		super();

		fModes = new ArrayList<DrawingTouchMode>();
		fView = view;
		// Index 0 is PAN_MODE. REDLINE_MODE and FREEHAND_MODE both use TouchModeRedline, told
		// apart by the boolean, and TEXT_MODE uses TouchMode1PointAnnotation.
		fModes.add(new TouchModePan(view, resultEventHandler));
		fModes.add(new TouchModeMeasureDistance(view, statusListener, glassEventListener));
		fModes.add(new TouchModeMeasureAngle(view, statusListener, glassEventListener));
		fModes.add(new TouchModeMeasurePath(view, statusListener, glassEventListener));
		fModes.add(new TouchModeRedline(view, true, resultEventHandler));
		fModes.add(new TouchModeRedline(view, false, resultEventHandler));
		fModes.add(new TouchMode1PointAnnotation(view, resultEventHandler));
		fModes.add(new TouchModeLine(view, resultEventHandler));
		fModes.add(new TouchModeRect(view, resultEventHandler));
		fModes.add(new TouchModeOval(view, resultEventHandler));
		// fActiveMode is still 0 here, so this call goes to the pan mode.
		fModes.get(fActiveMode).enable(false, false);
	}
	
	public DrawingTouchMode.SaveData getSaveData() {
		return fModes.get(fActiveMode).getSaveData();
	}
	
	public void restoreSaveData(DrawingTouchMode.SaveData saveData) {
		fModes.get(fActiveMode).restoreSaveData(saveData);
	}
	
	public void setTouchMode(int mode) {
		setTouchMode(mode, false);
	}
	
	public void setTouchMode(int mode, boolean restore) {
		// Asking for the already active mode does nothing; any value outside 0 to 9 makes
		// fModes.get throw IndexOutOfBoundsException. For example, going from PAN_MODE to
		// TEXT_MODE calls enable(false, false) on index 0 and enable(true, restore) on index 6.
		if (mode != fActiveMode) {
			fModes.get(fActiveMode).enable(false, false);
			fModes.get(mode).enable(true, restore);
			fActiveMode = mode;
			fView.invalidate();
		}
	}

	public DrawingTouchMode getTouchModeInstance()
	{
		return fModes.get(fActiveMode);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true whatever the mode does, so the view keeps receiving every later event of
		// the gesture.
		fModes.get(fActiveMode).onTouch(event);
		return true;
	}

	public void closeDocument() {
		for (DrawingTouchMode mode : fModes)
			mode.closeDocument();
		fView = null;
	}

	public void onPageActivated(int page_index) {
		// Sent to every mode, not just the active one, so each mode has the current page ready
		// when it is switched to.
		for (DrawingTouchMode mode : fModes)
			mode.onPageActivated(page_index);
	}
	
	public void onDraw(Canvas canvas) {
		fModes.get(fActiveMode).onDraw(fView, canvas);
	}
}

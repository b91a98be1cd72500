/*
 * Lets the user place measurement handles on a PDF page by touch and keeps them in step with the
 * viewports in the page's measurement metadata; concrete subclasses supply the actual measure
 * through calculateMeasure and drawMeasure. A touch-down either grabs an existing handle or starts
 * a placement, moves drag the grabbed handle (snapping to nearby snap points) and move the
 * magnifier, and touch-up places a new handle when none was grabbed. After each change every
 * handle is converted from page coordinates to sheet coordinates, matched to the viewports that
 * contain it, and scaled by the chosen viewport. Snap points and page metadata are loaded per page
 * through callbacks, and save/restore carries handles, snap points and metadata across
 * re-creation, with a flag that stops the next page activation from reloading them.
 */
package net.bririvex.nomad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kotlin.Unit;

import net.bririvex.nomad.R;
import net.bririvex.nomad.data.GraphicAttributes;
import net.bririvex.nomad.data.SnapPoints;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.nomad.pdfviewer.PdfPage;
import net.bririvex.nomad.pdfviewer.PdfRelatedFilesLoader;
import net.bririvex.utils.KDTree;
import net.bririvex.vwcommon.interfaces.IDataDraw;
import net.bririvex.vwcommon.interfaces.IPointConversionHandler;
import net.bririvex.vwcommon.models.PageData;
import net.bririvex.vwcommon.models.VWFileMetadata;
import net.bririvex.vwcommon.models.ViewportData;
import net.bririvex.vwcommon.utils.PointMath;

public abstract class TouchModeMeasuring extends DrawingTouchMode {
    protected DrawingRenderer fView;
    // measure snap point drawing
    private static final int NUM_SNAP_POINTS = 150;
    /**
     * Highest number of handles before a new tap starts over, or HANDLE_COUNT_INFINITE for no
     * limit.
     */
    private final int fMaxHandleCount;
    private boolean wasWarningDisplayed = false;
    /**
     * Index into farrMeasureHandles of the handle grabbed on touch-down; -1 means the gesture
     * places a new handle instead.
     */
    private int fLastMovedHandle = -1;
    final GraphicAttributes fGraphicAttrs;
    final ArrayList<MeasureData> farrMeasureHandles = new ArrayList<MeasureData>();
    private boolean fTouchedDown = false;
    private final PointF fCurrentPosition = new PointF();
    private final PointF fLastMovePos = new PointF();
    /**
     * Screen-pixel distance a finger must travel before a move is processed; it is compared
     * squared so no square root is needed.
     */
    private final static float RECALCULATE_DELTA = 5f;
    private final static float RECALCULATE_DELTA_SQUARED = RECALCULATE_DELTA * RECALCULATE_DELTA;
    /**
     * Scratch array shared by every instance, used only when copying snap point coordinates.
     */
    private static final float[] sPoint = new float[2];
    /**
     * Handle bitmaps are static, so all instances share one decoded copy until closeDocument
     * recycles them and the next constructor decodes them again.
     */
    private static Bitmap fMeasureHandleBitmap;
    private static Bitmap fMeasureRotatedHandleBitmap;
    private final IStatusListener fStatusListener;
    /**
     * Viewports to draw with the error paint, because the handles could not be placed in any one
     * viewport together.
     */
    private final HashSet<ViewportData> fErrorViewports = new HashSet<ViewportData>();
    private final String fErrorText;
    private final IOnGlassEventListener fGlassListener;
    private Paint fViewportPaint, fViewportErrorPaint;
    private final Magnifier fMagnifier;
    private SnapPoints fSnapPoints;
    private boolean fMagnifyEnable;
    private boolean fEnabled;
    private int fSnapPointsPageNumber;
    /**
     * Metadata for the active page, used to find the viewports that contain each handle; null
     * until page data is loaded.
     */
    PageData fMeasuringDataPage;
    /**
     * Set by restoreSaveData and consumed by the next onPageActivated, so restored handles are not
     * wiped by a reload.
     */
    private boolean fDataRestored;
    static final int HANDLE_COUNT_INFINITE = -1;
    private VWFileMetadata fMeasureData;
    
    TouchModeMeasuring(DrawingRenderer view,
                       IStatusListener listener,
                       IOnGlassEventListener glassListener,
                       int maxHandleCount) {
        super(view);
        fView = view;
        fMaxHandleCount = maxHandleCount;
        Context context = fView.getContext();
        fGraphicAttrs = GraphicAttributes.getInstance(context);
        // Both message lines are joined with a newline into one status text, shown when viewport
        // errors appear.
        fErrorText = context.getString(R.string.measuring_error_viewportline1) + "\n" + context.getString(R.string.measuring_error_viewportline2);

        Matrix m = new Matrix();
        // A -180 degree rotation flips the handle upside down, for handles drawn above their point
        // near the bottom edge.
        m.postRotate(-180);

        if (fMeasureHandleBitmap == null) {
            fMeasureHandleBitmap = BitmapFactory.decodeResource(fView.getResources(), R.drawable.measuring_handle);
        }
        if (fMeasureRotatedHandleBitmap == null) {
            fMeasureRotatedHandleBitmap = Bitmap.createBitmap(fMeasureHandleBitmap, 0, 0, fMeasureHandleBitmap.getWidth(), fMeasureHandleBitmap.getHeight(), m, true);
        }

        // Must run before initializeErrorPaint, which copies fViewportPaint as its base.
        initializeViewportPaint();
        
        initializeErrorPaint(view.getResources().getColor(R.color.viewport_error_color));

        fStatusListener = listener;
        fGlassListener = glassListener;
        BitmapDrawable magnifyBitmap = (BitmapDrawable) view.getResources().getDrawable(R.drawable.magnifier);
        final int magnifyOffset = fView.getResources().getDimensionPixelSize(R.dimen.measure_magnify_offset);
        fMagnifier = new Magnifier(magnifyBitmap, magnifyOffset);
    }

    private void initializeErrorPaint(int color) {
        // Starts from the outline paint's settings but fills the shape, so error viewports appear
        // as solid color areas rather than outlines.
        fViewportErrorPaint = new Paint(fViewportPaint);
        fViewportErrorPaint.setStyle(Paint.Style.FILL);
        fViewportErrorPaint.setColor(color);
    }

    private void initializeViewportPaint() {
        fViewportPaint = new Paint();
        fViewportPaint.setAntiAlias(true);
        fViewportPaint.setDither(true);
        fViewportPaint.setStyle(Paint.Style.STROKE);
        fViewportPaint.setStrokeJoin(Paint.Join.ROUND);
        fViewportPaint.setStrokeCap(Paint.Cap.ROUND);
        fViewportPaint.setStrokeWidth(4);
    }

    /**
     * Does nothing when the state is unchanged. Enabling loads snap points and page data unless
     * needRestore says restored data is already in place; disabling drops handles, error
     * viewports, status and the magnifier.
     */
    @Override
    public void enable(boolean enabled, boolean needRestore) {
        if (enabled == fEnabled) {
            return;
        }
        if (enabled) {
            setStatus("");
            fView.invalidate();
            init(needRestore);
        } else {
            fErrorViewports.clear();
            farrMeasureHandles.clear();
            setStatus("");
            fMagnifier.getMagnifySnapPoints().clear();
            fMagnifyEnable = false;
            fView.invalidate();
            fTouchedDown = false;
        }
        fEnabled = enabled;
    }

    /**
     * Besides the handles, this recycles the shared static bitmaps, which every instance draws
     * with, and resets the one-time warning so the next document can show it again.
     */
    @Override
    public void closeDocument() {
        wasWarningDisplayed = false;
        fMeasuringDataPage = null;
        farrMeasureHandles.clear();
        if (fMeasureHandleBitmap != null && !fMeasureHandleBitmap.isRecycled()) {
            fMeasureHandleBitmap.recycle();
            fMeasureHandleBitmap = null;
        }
        if (fMeasureRotatedHandleBitmap != null && !fMeasureRotatedHandleBitmap.isRecycled()) {
            fMeasureRotatedHandleBitmap.recycle();
            fMeasureRotatedHandleBitmap = null;
        }
        if (pdfRelatedFilesLoader != null) {
            pdfRelatedFilesLoader.clean();
        }
        fView = null;
    }

    @Override
    public void onPageActivated(int page) {
        if (fDataRestored) {
            // Avoid loading data twice after it was restored
            fDataRestored = false;
        } else {
            // A new page invalidates the page metadata, snap points and handles, since all of them
            // are tied to one page's coordinates.
            fMeasuringDataPage = null;
            fSnapPoints = null;
            farrMeasureHandles.clear();
            fSnapPoints = null;
            if (fEnabled) {
                init(false);
            }
        }
    }

    /**
     * When data was restored, nothing is loaded, because handles, snap points and metadata came
     * from the saved state.
     */
    private void init(boolean dataRestored) {
        if (!dataRestored) {
            setStatus("");
            loadSnapPoints();
            loadPageData();
        }
    }
    
    /**
     * Order sets the layering: viewports lowest, then handles and the subclass measure, then the
     * magnifier's content, snap points and glass on top.
     */
    @Override
    public void onDraw(DrawingRenderer view, Canvas canvas){
        if (!fEnabled) {
            return;
        }
        drawViewports(canvas);
        drawHandles(canvas);
        drawMeasure(canvas);
        drawClippedMagnifiedBitmap();
        drawSnapPoints();
        drawMagnifiedGlassBitmap(canvas);
    }

    private void drawHandles(Canvas canvas) {
        float[] arr = new float[] { 0, 0 };
        for (MeasureData data: farrMeasureHandles) {
            arr[0] = data.fPagePt.x;
            arr[1] = data.fPagePt.y;
            // Converts the handle from page coordinates to screen coordinates through the current
            // view matrix.
            fView.getViewMatrix().mapPoints(arr);

            // A handle whose screen y lies within one bitmap height of the visible bottom would
            // run off screen, so the flipped bitmap is drawn ending at the point instead of
            // starting there. For example, with bottom 1000 and height 60, y = 950 uses the
            // flipped image drawn from 890 to 950.
            boolean fitToScreen = arr[1] >= fView.getVisibleArea().bottom - fMeasureRotatedHandleBitmap.getHeight();
            if (fitToScreen) {
                canvas.drawBitmap(fMeasureRotatedHandleBitmap, arr[0] - (fMeasureRotatedHandleBitmap.getWidth() / 2f), arr[1] - fMeasureRotatedHandleBitmap.getHeight(), null);
            } else {
                canvas.drawBitmap(fMeasureHandleBitmap, arr[0] - (fMeasureHandleBitmap.getWidth() / 2f), arr[1], null);
            }
        }
    }

    protected abstract void drawMeasure(Canvas canvas);

    private void drawViewports(Canvas canvas) {
        if (fMeasureData != null && fMeasureData.getPages() != null) {
            PdfPage currentPage = fView.getCurrentPage();
            // Viewports come from the metadata page indexed by the current page number.
            PageData pageData = fMeasureData.getPages().get(currentPage.getPageNumber());
            if (pageData.getViewports() == null) {
                return;
            }
            for (ViewportData viewportData : pageData.getViewports()) {
                IDataDraw drawable = viewportData.getCrop().getShape();
                // Error viewports are filled with the error paint; all others are stroked with the
                // 4-pixel outline paint.
                Paint paint = fErrorViewports.contains(viewportData) ? fViewportErrorPaint : fViewportPaint;
                drawable.draw(canvas, fView.getViewMatrix(), paint, fShapeDrawInfo);
            }
        }
    }
    
    private void drawClippedMagnifiedBitmap() {
        if(!fMagnifyEnable) {
            return;
        }

        PdfPage currentPage = fView.getCurrentPage();
        Matrix matrix = fView.getViewMatrix();
        fMagnifier.drawClippedMagnifiedBitmap(currentPage, matrix);
    }
    
    private void drawSnapPoints() {
        if(fMagnifyEnable && fView.getShowSnapPoints()) {
            PdfPage currentPage = fView.getCurrentPage();
            fMagnifier.drawSnapPoints(currentPage);
        }
    }

    private void drawMagnifiedGlassBitmap(Canvas canvas) {
        if (fMagnifyEnable) {
            fMagnifier.drawMagnifiedGlassBitmap(canvas);
        }
    }

    /**
     * Strict comparisons, so a y exactly on the top or bottom edge counts as outside.
     */
    private boolean isInVisibleArea(float y) {
        Rect r = fView.getVisibleArea();
        return  ( (y > r.top) && (y < r.bottom) ) ;
    }

    /**
     * Every path returns false, and when the base mode handles the event first this mode ignores
     * it.
     */
    @Override
    public boolean onTouch(MotionEvent event) {
        if (super.onTouch(event)) {
            return false;
        }

        int action = event.getAction() & MotionEvent.ACTION_MASK;

        float[] arr = new float[] { event.getX(), event.getY() };
        fView.mapScreenPointsToPagePoints(arr);
        // Page-space radius for snapping, inversely proportional to zoom: at scale 2 it is 5000,
        // at scale 10 it is 1000, so snapping reach stays similar on screen.
        float touchSelectDistance = 10000.0f / fView.getScale();

        switch (action){
            case MotionEvent.ACTION_DOWN:
                // Listen for an initial touch event on the screen
                fTouchedDown = true;

                // move handle by touching it
                if (isInVisibleArea(event.getY())) {
                    // Maps the handle bitmap's size from screen to page units, so the hit box
                    // around each handle matches the drawn bitmap at any zoom.
                    float[] bmpSize = new float[] { 0, 0, fMeasureHandleBitmap.getWidth(), fMeasureHandleBitmap.getHeight() };
                    fView.mapScreenPointsToPagePoints(bmpSize);
                    float touchOffsetX = bmpSize[2] - bmpSize[0];
                    float touchOffsetY = bmpSize[3] - bmpSize[1];
                    fLastMovedHandle = findHandleAroundPosition(arr[0], arr[1],
                            touchOffsetX, touchOffsetY);
                    fView.invalidate();
                    fMagnifyEnable = true;
                    setMagnifyLoc(event.getX(), event.getY());

                    // Both positions start at the touch point, so the first move must cover
                    // RECALCULATE_DELTA from here before it is processed.
                    fLastMovePos.set(event.getX(), event.getY());
                    fCurrentPosition.set(event.getX(), event.getY());
                    fView.invalidate();
                    updateVisibleSnapPoints(arr);
                    // Down events inside the visible area end here; only a touch outside it falls
                    // through to the move handling below.
                    MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing", "measurement_handler_moved", 0L);
                    return false;
                }
                // no break so we "fall through" to ACTION_MOVE
            case MotionEvent.ACTION_MOVE:
                if (isInVisibleArea(event.getY())) {
                    fCurrentPosition.set(event.getX(), event.getY());
                }

                // only react once the move crosses our threshold
                if (fTouchedDown == false || PointMath.distanceSquare(fCurrentPosition, fLastMovePos) < RECALCULATE_DELTA_SQUARED) {
                    return false;
                }

                // moving an already drawn handle?
                if (fLastMovedHandle != -1) {
                    float[] transVect = new float[] { 0, 0, fMeasureHandleBitmap.getWidth(), fMeasureHandleBitmap.getHeight() };
                    fView.mapScreenPointsToPagePoints(transVect);
                    MeasureData h = farrMeasureHandles.get(fLastMovedHandle);
                    KDTree.Entry<double[]> snapPoint = null;
                    if (fSnapPoints != null) {
                        // Only the single nearest snap point is considered, and it is used only if
                        // it lies within touchSelectDistance; otherwise the handle follows the
                        // finger exactly.
                        Collection<KDTree.Entry<double[]>> results = fSnapPoints.findNeighbors(1, arr[0], arr[1]);
                        if (results.size() > 0) {
                            KDTree.Entry<double[]> snapPoint2 = results.iterator().next();
                            if (snapPoint2.distance < touchSelectDistance) {
                                snapPoint = snapPoint2;
                            }
                        }
                    }
                    if (snapPoint != null) {
                        h.fPagePt.x = (float) snapPoint.value[0];
                        h.fPagePt.y = (float) snapPoint.value[1];
                    } else {
                        h.fPagePt.x = arr[0];
                        h.fPagePt.y = arr[1];
                    }

                    // Refreshes the sheet coordinates of the dragged handle right away; viewports
                    // are recomputed a few lines below.
                    calcDocumentPt(h);
                }

                updateVisibleSnapPoints(arr);

                handleViewports();

                // move handle or glass
                fLastMovePos.set(fCurrentPosition);
                setMagnifyLoc(fCurrentPosition.x, fCurrentPosition.y);
                fView.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A release outside the visible area neither places a handle nor hides the
                // magnifier.
                if (isInVisibleArea(event.getY())) {
                    handleActionUp(arr, touchSelectDistance);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                fView.invalidate();
                break;
        }

        return false;
    }

    /**
     * Always false while the magnifier is hidden.
     */
    public boolean magnifyGlassCollision(Rect rect) {
        return fMagnifyEnable && fMagnifier.magnifyGlassCollision(rect);
    }

    private void setMagnifyLoc(float fTouchLocX, float fTouchLocY) {
        Rect visibleArea = fView.getVisibleArea();
        fMagnifier.setMagnifyLoc(fTouchLocX, fTouchLocY, visibleArea);
        // Tells the listener after every reposition so it can react to the glass location.
        fGlassListener.onGlassMove();
    }

    private void handleActionUp(float[] arr, float touchSelectDistance) {
        // fTouchedDown is cleared below, so only the first release after a touch-down is handled.
        if (!fTouchedDown) {
            return;
        }
        fTouchedDown = false;
        // no handle was touched, so place a new one, snapped if a snap point is close enough
        if (fLastMovedHandle == -1) {
            boolean drawnNew = true;
            if (fSnapPoints != null) {
                Collection<KDTree.Entry<double[]>> results = fSnapPoints.findNeighbors(1, arr[0], arr[1]);
                if (results.size() > 0) {
                    KDTree.Entry<double[]> snapPoint = results.iterator().next();
                    // Snaps the new handle to the nearest snap point when it is within
                    // touchSelectDistance; otherwise drawnNew stays true and the raw touch point
                    // is used.
                    if (snapPoint != null && snapPoint.distance < touchSelectDistance) {
                        addHandle((float) snapPoint.value[0], (float) snapPoint.value[1]);
                        drawnNew = false;
                    }
                }
            }
            if (drawnNew) {
                addHandle(arr[0], arr[1]);
            }
            // The measure is recomputed here only when a handle was added; after a drag it is not
            // called in this method.
            calculateMeasure();
        }
        fMagnifier.getMagnifySnapPoints().clear();
        fMagnifyEnable = false;
        fGlassListener.onGlassHide();

        handleViewports();

        fView.invalidate();
    }
    
    /**
     * Uses the default locale, so the decimal separator may differ; for 3.14159 with precision 2
     * the pattern is %1$.2f and gives 3.14 in an English locale.
     */
    protected String formatWithPrecision(float value, int precision) {
        return String.format("%1$." + precision + "f", value);
    }

    /**
     * The error text is set only when there were no error viewports before this pass and there are
     * some after it; a persisting error does not set it again.
     */
    private void handleViewports() {
        boolean hadErrors = fErrorViewports.isEmpty() == false;
        calculateViewports();
        boolean hadNoErrors = fErrorViewports.isEmpty();
        if (hadErrors == false && hadNoErrors == false) {
            setStatus(fErrorText);
        }
    }

    private void calculateViewports() {
        for(MeasureData data : farrMeasureHandles) {
            // Calculate the transformed point for later usage in calculateMeasure() 
            data.fVWDocumentPt.x = data.fPagePt.x;
            data.fVWDocumentPt.y = data.fPagePt.y;
            // Converts from page coordinates to sheet coordinates using the current page size, so
            // findViewports works in the metadata's coordinate space.
            PageData.convertToVWSheetPagePt(data.fVWDocumentPt,  fView.getCurrentPage().getPageWidth(),  fView.getCurrentPage().getPageHeight());
            if (fMeasuringDataPage != null) {
                fMeasuringDataPage.findViewports(data.fVWDocumentPt, data.fViewportsSet);
            }
            
            // Prefers the smallest viewport shared by all handles, and falls back to the smallest
            // viewport containing this handle; the scaled point stays unscaled when neither
            // exists.
            ViewportData vp = getViewportForMeasureData(data);
            data.fScaledDocumentPt.x = data.fVWDocumentPt.x;
            data.fScaledDocumentPt.y = data.fVWDocumentPt.y;
            if (vp != null) {
                vp.transform(data.fScaledDocumentPt);
            }
        }
        
        Set<ViewportData> intersectingViewports = getIntersectingViewports();
        fErrorViewports.clear();
        // With handles present but no viewport common to all of them, each handle's own best
        // viewport is marked as an error, so the user sees which viewports the points fall in.
        if (farrMeasureHandles.isEmpty() == false && intersectingViewports.isEmpty()) {
            for(MeasureData data : farrMeasureHandles) {
                ViewportData vp = getViewportForMeasureData(data);
                if (vp != null) {
                    fErrorViewports.add(vp);
                }
            }
        }
    }

    private PdfRelatedFilesLoader pdfRelatedFilesLoader;	
    
    private void loadSnapPoints() {
    	PdfPage currentPage = fView.getCurrentPage();
    	int pageNumber = currentPage.getPageNumber();
        // Reloads only when the page changed or nothing is cached; the callback stores the points
        // together with their page number, so the cache stays tied to the right page.
        if (fSnapPointsPageNumber != pageNumber || fSnapPoints == null) {
        	PdfRelatedFilesLoader loader = getPdfRelatedFilesLoader();
        	loader.loadSnapPoints(fView.getCurrentPage(), snapPoints -> {
                    fSnapPoints = snapPoints;
                    fSnapPointsPageNumber = pageNumber;
                    // The loader takes a Kotlin function, so the Java lambda has to return
                    // Unit.INSTANCE.
                    return Unit.INSTANCE;
                });
        }
    }

    /**
     * Created on first use and kept, so closeDocument can clean the same loader.
     */
    private PdfRelatedFilesLoader getPdfRelatedFilesLoader() {
        if (pdfRelatedFilesLoader == null) {
            pdfRelatedFilesLoader = new PdfRelatedFilesLoader();
        }
        return pdfRelatedFilesLoader;
    }

    /**
     * Uses metadata the view already holds when there is any; otherwise asks the loader and leaves
     * the rest to onDataLoaded, returning early so no page is picked before the data arrives.
     */
    private void loadPageData() {
		if (fMeasureData == null) {
    		fMeasureData = fView.getMeasureData();
    		if (fMeasureData == null) {
    			getPdfRelatedFilesLoader().loadPageData(fView.getCurrentPage(), (metadata) ->{
                            onDataLoaded(metadata);
                            return Unit.INSTANCE;
                        });
        		return;
        	}
    	}
		if (measureDataExists() == false) {
			displayNoMeasureDataToast();
		}
		// Picks the metadata page for the view's active page.
		if(fMeasureData.getPages() != null){
	        fMeasuringDataPage = fMeasureData.getPages().get(fView.getActivePage());
		}
	}

	/**
	 * A null result is accepted: no metadata page is picked and the warning toast is shown.
	 */
	private void onDataLoaded(final VWFileMetadata metadata) {
		fMeasureData = metadata; // this could be null, it's ok
		if (fMeasureData != null && fMeasureData.getPages() != null) {
			fMeasuringDataPage = fMeasureData.getPages().get(fView.getActivePage());
		}
		if (measureDataExists() == false) {
			displayNoMeasureDataToast();
		}
		// postInvalidate is used instead of invalidate because it may be called from any thread.
		fView.postInvalidate();
	}

	/**
	 * Gives the magnifier up to NUM_SNAP_POINTS snap points nearest to the touch in page
	 * coordinates, or an empty list when no snap points are loaded.
	 */
	private void updateVisibleSnapPoints(final float[] arr) {
        ArrayList<PointF> linelist = new ArrayList<>();
        if (fSnapPoints != null) {
            for (KDTree.Entry<double[]> snapPoint : fSnapPoints.findNeighbors(NUM_SNAP_POINTS, arr[0], arr[1])) {
                sPoint[0] = (float) snapPoint.value[0];
                sPoint[1] = (float) snapPoint.value[1];
                linelist.add(new PointF(sPoint[0], sPoint[1]));
            }
        }
        fMagnifier.setMagnifySnapPoints(linelist);
    }
    
    /**
     * The hit box extends TOUCH_OFFSET_X to each side and 1.5 times TOUCH_OFFSET_Y above and
     * below, so both the normal and the flipped bitmap can be grabbed; with offset 20 the vertical
     * range is y - 30 to y + 30. The first handle in list order that matches wins.
     */
    private int findHandleAroundPosition(float x, float y,
                                         float TOUCH_OFFSET_X, float TOUCH_OFFSET_Y) {
        final float TOUCH_OFFSET_Y_ROTATED = TOUCH_OFFSET_Y / 2.0f;
        for (int idx = 0; idx < farrMeasureHandles.size(); idx++) {
            MeasureData h = farrMeasureHandles.get(idx);
            final float left = h.fPagePt.x - TOUCH_OFFSET_X;
            final float right = h.fPagePt.x + TOUCH_OFFSET_X;
            final float top = h.fPagePt.y - TOUCH_OFFSET_Y;
            final float bottom = h.fPagePt.y + TOUCH_OFFSET_Y + TOUCH_OFFSET_Y_ROTATED;
            if (left <= x && x <= right &&
                    top - TOUCH_OFFSET_Y_ROTATED <= y && y <= bottom) {
                return idx;
            }
        }
        return -1;
    }

    private void addHandle(final float x, final float y) {
        // The second check is needed because size + 1 always exceeds -1. With a limit of 2, a
        // third tap clears both handles and starts a new measurement with one.
        if (farrMeasureHandles.size() + 1 > fMaxHandleCount && fMaxHandleCount != HANDLE_COUNT_INFINITE) {
            farrMeasureHandles.clear(); // on restart
            setStatus("");
        }

        MeasureData h = new MeasureData();
        h.fPagePt.x = x;
        h.fPagePt.y = y;
        calcDocumentPt(h);
        farrMeasureHandles.add(h);
    }

    private void calcDocumentPt(MeasureData h) {
        // Without metadata for the page, the sheet coordinates are left unchanged.
        if (fMeasuringDataPage != null) {
            h.fVWDocumentPt.x = h.fPagePt.x;
            h.fVWDocumentPt.y = h.fPagePt.y;
            PointF sz = fView.getPDFSize();
            PageData.convertToVWSheetPagePt(h.fVWDocumentPt, sz.x, sz.y);
        }
    }

    protected abstract void calculateMeasure();

    /**
     * Lets viewport shapes stored in sheet coordinates be drawn by converting them back to page
     * coordinates with the current page size.
     */
    private IPointConversionHandler fShapeDrawInfo = new IPointConversionHandler() {

        @Override
        public void convertFromVWSheetPagePt(float[] arr) {
            PdfPage currentPage = fView.getCurrentPage();
            PageData.convertFromVWSheetPagePt(arr,  currentPage.getPageWidth(),  currentPage.getPageHeight());
        }
    };
    
    private ViewportData getViewportForMeasureData(MeasureData h) {
        ViewportData vp = getMinAreaIntersectingViewport();
        if (vp != null) {
            return vp;
        }
        return getMinAreaViewport(h.fViewportsSet);
    }

    private ViewportData getMinAreaIntersectingViewport() {
        Set<ViewportData> intersectingViewports = getIntersectingViewports();
        if (intersectingViewports.isEmpty()) {
            return null;
        }
        return getMinAreaViewport(intersectingViewports);
    }

    /**
     * Starts from the first handle's viewports and keeps only those every handle also has; with no
     * handles the result is empty.
     */
    private Set<ViewportData> getIntersectingViewports() {
        Set<ViewportData> temp = new HashSet<ViewportData>();
        if (farrMeasureHandles.isEmpty()) {
            return temp;
        }
        temp.addAll(farrMeasureHandles.get(0).fViewportsSet);
        for(MeasureData data : farrMeasureHandles) {
            temp.retainAll(data.fViewportsSet);
        }
        return temp;
    }

    /**
     * Returns null for an empty set; with equal areas the first one found is kept, since the
     * comparison is strict.
     */
    private ViewportData getMinAreaViewport(Set<ViewportData> temp) {
        double minArea = Double.MAX_VALUE;
        ViewportData minVP = null;
        for(ViewportData vp : temp) {
            IDataDraw shape = vp.getCrop().getShape();
            double nextArea = shape.area();
            if(nextArea < minArea) {
                minVP = vp;
                minArea = nextArea;
            }
        }
        return minVP;
    }

    protected void setStatus(String text) {
        fStatusListener.onStatus(text);
    }
    
    /**
     * True only when no viewport is marked as an error, so subclasses know the handles share a
     * viewport.
     */
    protected boolean checkForCompatibleMeasureData() {
        return fErrorViewports.isEmpty();
    }

    protected class MeasureData {
        /**
         * Touch position in page coordinates; fVWDocumentPt holds it in sheet coordinates and
         * fScaledDocumentPt after the chosen viewport's transform.
         */
        public PointF fPagePt = new PointF();
        public PointF fVWDocumentPt = new PointF();
        public PointF fScaledDocumentPt = new PointF();
        public final Set<ViewportData> fViewportsSet = new HashSet<ViewportData>();
    }


    @Override
    public SaveData getSaveData() {
        // Takes a snapshot of the current handles, snap points, metadata and error viewports for
        // restoreSaveData.
        return new MeasureSaveData(farrMeasureHandles, fSnapPoints, fMeasureData, fErrorViewports);
    }

    @Override
    public void restoreSaveData(SaveData data) {
        MeasureSaveData measureSaveData = (MeasureSaveData) data;
        farrMeasureHandles.clear();
        // Restores the saved handles as they are; the page for the metadata is picked from the
        // view's active page.
        farrMeasureHandles.addAll(measureSaveData.handles);
        fSnapPoints = measureSaveData.snapPoints;
        fMeasureData = measureSaveData.measureData;
        if (measureDataExists()) {
            fMeasuringDataPage = fMeasureData.getPages().get(fView.getActivePage());
        }
        fErrorViewports.clear();
        fErrorViewports.addAll(measureSaveData.errorViewports);
        if(!fErrorViewports.isEmpty()) {
            setStatus(fErrorText);
        }
        // Sets the enabled flag directly instead of calling enable, so nothing is reloaded, and
        // fDataRestored keeps the next page activation from wiping the restored state.
        fEnabled = true;
        fView.invalidate();
        fDataRestored = true;
    }

    @Override
    public void clear() {
        fErrorViewports.clear();
    }

    public static class MeasureSaveData extends SaveData {

        private ArrayList<MeasureData> handles;
        private SnapPoints snapPoints;
        private final VWFileMetadata measureData;
        private HashSet<ViewportData> errorViewports;

        public MeasureSaveData(ArrayList<MeasureData> handles, SnapPoints points, VWFileMetadata measureData, HashSet<ViewportData> errorViewports) {
            // The list and the set are new containers, but they hold the same MeasureData and
            // ViewportData objects as the live mode.
            this.handles = new ArrayList<MeasureData>(handles);
            this.snapPoints = points;
            this.measureData = measureData;
            this.errorViewports = new HashSet<>(errorViewports);
        }
    }
    
    /**
     * Shown at most once until closeDocument resets the flag.
     */
    private void displayNoMeasureDataToast() {
    	if (wasWarningDisplayed) {
    		return;
    	}
        wasWarningDisplayed = true;
    	Context ctx = fView.getContext();
    	Toast.makeText(ctx, ctx.getString(R.string.measuring_measuring_unavailable), Toast.LENGTH_LONG).show();
	}

	/**
	 * True only when metadata exists and has at least one page.
	 */
	private boolean measureDataExists() {
		return fMeasureData != null && fMeasureData.getPages() != null && fMeasureData.getPages().size() > 0;
	}
}

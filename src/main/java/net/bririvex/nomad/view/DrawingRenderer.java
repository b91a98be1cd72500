/*
 * Displays a drawing one page at a time, with the previous and next pages drawn beside it, and
 * supports panning, pinch zoom, centering and swipe animations between pages. Three PdfPage slots
 * hold the left, current and right pages. After a swipe they are rotated rather than reloaded.
 * DrawingBase renders pages in the background, and RenderListener routes each result to the slot
 * showing that page number before the view is invalidated. fViewMatrix and fInteractiveViewMatrix
 * receive the same scales and translations, and fPageRectangle caches the current page's screen
 * bounds so that clamping and swipe decisions need no remapping. init() must run before the first
 * layout, because onSizeChanged uses the slots; setTouchManager must run before any page is
 * activated.
 */
package net.bririvex.nomad.view;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.qoppa.android.pdfViewer.fonts.StandardFontTF;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

import net.bririvex.nomad.R;
import net.bririvex.nomad.data.DrawingDocument;
import net.bririvex.nomad.data.FileInfo;
import net.bririvex.nomad.data.GraphicAttributes;
import net.bririvex.nomad.data.RendererHandler;
import net.bririvex.nomad.data.annotation.Annotation;
import net.bririvex.nomad.data.annotation.UndoManager;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.nomad.pdfviewer.PdfPage;
import net.bririvex.utils.NomadLogger;
import net.bririvex.vwcommon.models.VWFileMetadata;
import net.bririvex.vwdialogmanager.DialogUtils;

/**
 * <p>A View that renders a PDF file.
 * It supports translation, zoom, swiping between pages, etc.</p>
 * Tries to zoom to keep the current center position.<br>
 * Translation is restrained at the Top/Bottom and Left/Right of the page
 *
 */
public class DrawingRenderer extends View {

    /**
     * Fraction of the screen width a page must be dragged from its centered position before
     * animatePage switches pages, e.g. 1000 px wide gives a 100 px threshold.
     */
    private static final float MIN_OFFSET_PERCENT = 0.1f;
    /**
     * Extra pixels added to the scaled page height in isPageEntirelyInScreen, so a page within 20
     * px of the screen height does not count as fully visible.
     */
    public static final int TOLERANCE_PADDING = 20;


    protected FileInfo fFileInfo;

    protected DrawingDocument fDrawingDocument;

    /**
     * Zero-based index of the current page; changed by activatePage and at the end of a swipe
     * animation, and saved by both SavedState and ViewState.
     */
    protected int fPDFPageIndex = 0;
    /**
     * Maps page coordinates to screen pixels for annotations and for mapScreenPointsToPagePoints;
     * fPageRectangle is always derived from this matrix.
     */
    protected Matrix fViewMatrix = new Matrix(); //render matrix

    /**
     * Every change this class makes to fViewMatrix is applied here too; onDraw uses it only to
     * draw the current page's content.
     */
    private Matrix fInteractiveViewMatrix = new Matrix(); //matrix used to draw the current page

    public PdfPage getCurrentPage() {
        return fCurrentPage;
    }
    /**
     * The three slots are swapped by animatePreviousPage and animateNextPage, so the same PdfPage
     * objects are reused across swipes.
     */
    private PdfPage fLeftPage;
    private PdfPage fRightPage;
    private PdfPage fCurrentPage;
     /**
      * Off-screen RGB_565 buffer the size of the view, recreated in onSizeChanged; below API 26
      * onDraw paints into it and then copies it to the screen.
      */
     private Bitmap fBitmapBuffer;


    private Rect fVisibleArea;


    /**
     * Canvas over fBitmapBuffer; on API 26 and later onDraw replaces it with the system canvas.
     */
    private Canvas fCanvasBuffer;

    /**
     * Recycled by disposeBitmaps whenever a page is activated and when the view is destroyed.
     */
    private Bitmap fBackingStoreMagGlass;

    /**
     * Screen bounds of the current page as left, top, right, bottom; recomputed in centerMatrix
     * and postScaleView, and shifted in place by every translation.
     */
    protected float[] fPageRectangle = new float[]{0, 0, 0, 0};

    /**
     * View size in pixels, stored by onSizeChanged; zero until the first layout, so centering and
     * swipe math before then works with a zero-sized screen.
     */
    private float fScreenWidth;
    private float fScreenHeight;
    private boolean fShowSnapPoints;

    boolean fInteracting;

    public void setMeasureData(VWFileMetadata measureData) {
        fMeasureData = measureData;
    }

    public VWFileMetadata getMeasureData() {
        return fMeasureData;
    }

    private VWFileMetadata fMeasureData;

    /**
     * Must be set before activatePage runs, since activation, onDraw and destroy all call into it.
     */
    DrawingTouchManager fTouchManager;
    private DrawingBase fPdfRenderer;
    private int fCanvasBg;
    /**
     * True while performAnimation's animator runs; animatePage ignores new requests until the end
     * handler clears it.
     */
    private boolean fIsAnimating;
    private OnPageRenderComplete fRenderCompleteListener;
    private RendererHandler fHandler;
    /**
     * Kept here so it can be reattached to whichever slot becomes current after activatePage or a
     * swipe.
     */
    private UndoManager.CanUndoChangeListener fCanUndoChangeListener;

    public void setVisibleArea(Rect visibleArea) {
        this.fVisibleArea = visibleArea;
    }

    public Rect getVisibleArea() {
        return this.fVisibleArea;
    }

    public DrawingRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructor(context);
    }

    public DrawingRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        constructor(context);
    }


    /**
     * Setup shared by both XML constructors; the page slots and renderer are not created here, so
     * init() must still be called.
     */
    private void constructor(Context context) {
        initView(context);
        fIsAnimating = false;
        fShowSnapPoints = true;
        fViewMatrix.reset();
        fInteractiveViewMatrix.reset();
        // Background colour painted under the pages at the start of every onDraw.
        fCanvasBg = getResources().getColor(R.color.panel_bg);


    }


    /**
     * Creates the handler, the renderer and the three slots. If called before layout the slots get
     * a zero screen size; onSizeChanged later pushes the real size to them.
     */
    public void init() {
        fHandler = new RendererHandler(this);
        fPdfRenderer = new DrawingBase(new RenderListener());
        fLeftPage = new PdfPage(this.fScreenWidth, fScreenHeight);
        fRightPage = new PdfPage(fScreenWidth, fScreenHeight);
        fCurrentPage = new PdfPage(fScreenWidth, fScreenHeight);

    }

    /**
     * Rebuilds the handler and renderer around the already loaded document. This is needed after
     * onStop, which clears fHandler. Activation waits for the next layout pass, so the screen size
     * is known when the page is centered.
     */
    public void reinit() {
        fHandler = new RendererHandler(this);
        fPdfRenderer = new DrawingBase(new RenderListener());
        fPdfRenderer.loadDocument(fDrawingDocument);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the page is activated once, not on every later
                // layout.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                activatePage(fPDFPageIndex);
            }
        });


        // The current slot may not have page data yet, in which case there is no selected
        // annotation to reattach to the new handler.
        Annotation selectedAnnotation = fCurrentPage.getPageData() == null ? null :
                fCurrentPage.getPageData().getSelected();

        if (selectedAnnotation != null) {
            selectedAnnotation.setHandler(fHandler);
        }
    }

    public void setTouchManager(DrawingTouchManager tm) {
        this.fTouchManager = tm;
        setOnTouchListener(tm);
    }


    /**
     * Points the font loader at this context's assets before any page is rendered.
     */
    protected void initView(Context context) {
        // Set application's AssetManager to fonts file.
        StandardFontTF.mAssetMgr = context.getAssets();
        initBackBuffers();

    }


    /**
     * Called when the view size changes; resets the page render size to the view size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        fScreenWidth = w;
        fScreenHeight = h;

        // The old buffer is recycled before it is replaced, so its pixel memory is released at
        // once rather than waiting for garbage collection.
        if (null != fBitmapBuffer) {
            fBitmapBuffer.recycle();
            fBitmapBuffer = null;
        }

        // RGB_565 uses 2 bytes per pixel and has no alpha, e.g. 1080 × 1920 takes 4,147,200 bytes.
        fBitmapBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        fCanvasBuffer = new Canvas(this.fBitmapBuffer);

        // Skipped in the layout editor preview.
        if (!isInEditMode()) {
            fCurrentPage.setScreenSize(fScreenWidth, fScreenHeight);
            fRightPage.setScreenSize(fScreenWidth, fScreenHeight);
            fLeftPage.setScreenSize(fScreenWidth, fScreenHeight);
        }


        // Recomputes both matrices and fPageRectangle for the new size, which discards any pan or
        // zoom.
        centerMatrix();

        //screen size changed, re-render pdf
        if (0 != oldw || 0 != oldh) {
            // Reached only when the view had an earlier size, such as after rotation; on the first
            // layout oldw and oldh are both 0 and nothing has been rendered yet.
            fCurrentPage.renderAsync(fCurrentPage.getPageNumber(), DrawingRenderer.this::postInvalidate);
            // Neighbour slots are re-rendered only when canLoad allows it.
            if (fRightPage.canLoad())
                fRightPage.renderAsync(fRightPage.getPageNumber(), DrawingRenderer.this::postInvalidate);
            if (fLeftPage.canLoad())
                fLeftPage.renderAsync(fLeftPage.getPageNumber(), DrawingRenderer.this::postInvalidate);
        }
    }


    protected float getScale() {

        return fCurrentPage.getScale();

    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only the page index comes back; the page itself is loaded when loadContentDocument or
        // reinit later activates fPDFPageIndex.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        fPDFPageIndex = ss.pageNum;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.pageNum = fPDFPageIndex;
        return ss;
    }

    /**
     * Adds the current page index to the standard View state in the parcel.
     */
    static class SavedState extends BaseSavedState {
        int pageNum;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // The read order must match writeToParcel: the superclass state first, then the page
            // index.
            this.pageNum = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(pageNum);
        }

        /**
         * Android uses this creator to rebuild SavedState from the parcel when the view is
         * restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Wraps the file in a DrawingDocument shared by all three slots, opens the local copy, hands
     * it to the renderer and activates fPDFPageIndex (0 unless restored). A null file leaves the
     * document unopened. Failures are reported through an error dialog instead of being thrown.
     */
    public void loadContentDocument(FileInfo file) {
        this.fFileInfo = file;
        this.fDrawingDocument = new DrawingDocument(file);

        fLeftPage.setDocument(fDrawingDocument);
        fRightPage.setDocument(fDrawingDocument);
        fCurrentPage.setDocument(fDrawingDocument);

        try {
            if (file != null) {
                fDrawingDocument.open(new File(file.getLocalFilePath()));
                fPdfRenderer.loadDocument(fDrawingDocument);
                activatePage(fPDFPageIndex);
            }
        } catch (OutOfMemoryError e) {
            logError(e, R.string.documenterror_outofmemory);
        } catch (Throwable e) {
            logError(e, R.string.documenterror_non_fatal_loading);
        }
    }

    /**
     * Casts the view's context to Activity to show the dialog, so this view must live in an
     * Activity. It then logs a separator line and the full stack trace.
     */
    private void logError(Throwable t, int message_res_id) {
        DialogUtils.showMessageDialog((Activity) getContext(), R.string.dialog_error, message_res_id, null);
        NomadLogger.INSTANCE.logError("Bririvex", "-----------------------------------------------");
        NomadLogger.INSTANCE.logError("Bririvex", Log.getStackTraceString(t));

    }

    /**
     * @return the index of the active page
     */
    public int getActivePage() {
        return fPDFPageIndex;
    }


    /**
     * The order matters. The index is set, the current slot is pointed at the page, and then a
     * background render is requested; RenderListener delivers the result later to the slot whose
     * page number matches. The undo listener is reattached, the neighbours are prepared and the
     * page is centered.
     */
    public void activatePage(int pageNum) {
        fPDFPageIndex = pageNum;
        disposeBitmaps();
        fCurrentPage.activatePage(pageNum);
        fPdfRenderer.renderPage(fPDFPageIndex, false);
        fTouchManager.onPageActivated(fPDFPageIndex);
        fCurrentPage.setCanUndoChangeListener(fCanUndoChangeListener);
        activateNeighbouringPages();
        centerMatrix();
    }

    /**
     * A neighbour is rendered only if it exists and its slot does not already hold that page with
     * a backing store. After a forward swipe, the left slot is the former current page, so it is
     * reused if its backing store is still present.
     */
    private void activateNeighbouringPages() {
        if (fPDFPageIndex > 0 && (fLeftPage.getPageNumber() != fPDFPageIndex - 1 || fLeftPage.getBackingStore() == null)) {
            fLeftPage.disposeCurrentCache();
            fLeftPage.activatePage(fPDFPageIndex - 1);
            fPdfRenderer.renderPage(fPDFPageIndex - 1, false);
        }
        if (fPDFPageIndex < fDrawingDocument.getPagesCount() - 1 && (fRightPage.getPageNumber() != fPDFPageIndex + 1 || fRightPage.getBackingStore() == null)) {
            fRightPage.disposeCurrentCache();
            fRightPage.activatePage(fPDFPageIndex + 1);
            fPdfRenderer.renderPage(fPDFPageIndex + 1, false);
        }
    }


    /**
     * Resets both matrices to the current page's scale and centers the page along the axis with
     * spare room. hRatio < vRatio means the width is the tighter fit, so the page is centered
     * vertically. For example, on a 1920 px tall screen with a 1440 px scaled height, y = (1920 −
     * 1440) / 2 = 240.
     */
    private void centerMatrix() {

        float hRatio = fScreenWidth / fCurrentPage.getPageWidth();
        float vRatio = fScreenHeight / fCurrentPage.getPageHeight();

        fViewMatrix.reset();
        fInteractiveViewMatrix.reset();


        fViewMatrix.postScale(fCurrentPage.getScale(), fCurrentPage.getScale());


        fInteractiveViewMatrix.postScale(fCurrentPage.getScale(), fCurrentPage.getScale());
        if (hRatio < vRatio) {//page horizontal: center vertically
            fViewMatrix.postTranslate(0,  (fScreenHeight - (fCurrentPage.getScaledHeight())) / 2);
            fInteractiveViewMatrix.postTranslate(0,  (fScreenHeight - (fCurrentPage.getScaledHeight())) / 2);
        } else {//page vertical

            fViewMatrix.postTranslate((fScreenWidth - (fCurrentPage.getScaledWidth())) / 2, 0);
            fInteractiveViewMatrix.postTranslate((fScreenWidth - (fCurrentPage.getScaledWidth()))/2, 0);

        }

        // Loads the page's corners (0, 0) and (width, height) and maps them through fViewMatrix,
        // giving the page's screen bounds.
        fPageRectangle[0] = 0;
        fPageRectangle[1] = 0;
        fPageRectangle[2] = fCurrentPage.getPageWidth();
        fPageRectangle[3] = fCurrentPage.getPageHeight();

        fViewMatrix.mapPoints(fPageRectangle);

    }


    /**
     * Interrupts the thread and blocks the caller until it ends; an interrupt during the wait is
     * printed and ignored, and null does nothing.
     */
    void killBuffer(Thread thread) {
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Repeated calls do nothing once the document is null.
     */
    public void closeDocument() {
        if (null != fDrawingDocument) {
            fDrawingDocument.close();
            fDrawingDocument = null;
        }
    }

    /**
     * Thumbnail tasks are cancelled first, while fPdfRenderer is still set, because it is cleared
     * next. With disposePages false the slot objects are left intact, which matters when a
     * ViewState saved from this view still references them.
     */
    public void destroy(boolean disposePages) {

        cancelThumbnailTasks();

        this.fFileInfo = null;

        fPdfRenderer = null;

        fCanUndoChangeListener = null;
        if (disposePages){
            fLeftPage.dispose();
            fRightPage.dispose();
            fCurrentPage.dispose();
        }
        disposeBitmaps();

        if (null != fBitmapBuffer) {
            fBitmapBuffer.recycle();
            fBitmapBuffer = null;
        }

        fCanvasBuffer = null;
        // The touch manager must have been set before this runs, since it is closed here and then
        // released.
        fTouchManager.closeDocument();
        fTouchManager = null;
    }

    private void disposeBitmaps() {
        if (null != fBackingStoreMagGlass) {
            fBackingStoreMagGlass.recycle();
            fBackingStoreMagGlass = null;
        }
    }

    public RendererHandler getRendererHandler() {
        return fHandler;
    }

    public FileInfo getFileInfo() {
        return fFileInfo;
    }

    public DrawingDocument getDrawingDocument() {
        return fDrawingDocument;
    }


    public boolean isAnimating() {
        return fIsAnimating;
    }

    /**
     * Decides what happens when a drag ends. distanceToLeft is how far the left edge lies from its
     * centered position. For example, with screen 1000, threshold 100 and a page 800 wide
     * (centered left 100) dragged to left −50, the distance is −150 and the right edge is at 750 <
     * 1000, so the next page is shown. At left 250 the previous page is shown. A visible gap with
     * neither condition met snaps back.
     */
    public void animatePage() {
        if (fIsAnimating) return;
        float threshold = fScreenWidth * MIN_OFFSET_PERCENT;
        float distanceToLeft = fPageRectangle[0] - (fScreenWidth - (fCurrentPage.getScaledWidth())) / 2;
        if (fPDFPageIndex < fDrawingDocument.getPagesCount() - 1 && distanceToLeft < -threshold
                && fPageRectangle[2] < fScreenWidth) {
            animateNextPage();
        } else if (fPDFPageIndex > 0 && distanceToLeft > threshold
                && fPageRectangle[0] > 0) {
            animatePreviousPage();
        } else if (fPageRectangle[2] - fScreenWidth < 0 || fPageRectangle[0] > 0) {
            performAnimation(0,null);
        }
    }

    /**
     * Animates the page so its limiting dimension fills the screen. On a landscape screen, a page
     * whose height-fit width is narrower than the screen animates its scaled height to the screen
     * height; otherwise its width is used. The portrait case is mirrored. mult is the unscaled
     * page dimension along the chosen side.
     */
    public void animateCenterPage() {
        float startScale, endScale;
        final float mult;
        if (fScreenWidth > fScreenHeight) {
            float pageH1toScreenW = fScreenHeight / fCurrentPage.getPageHeight() * fCurrentPage.getPageWidth();
            if (pageH1toScreenW < fScreenWidth) {
                startScale = fCurrentPage.getScaledHeight();
                mult = fCurrentPage.getPageHeight();
                endScale = fScreenHeight;
            } else {
                startScale = fCurrentPage.getScaledWidth();
                mult = fCurrentPage.getPageWidth();
                endScale = fScreenWidth;
            }
        } else {
            float pageW1toScreenH = fScreenWidth / fCurrentPage.getPageWidth() * fCurrentPage.getPageHeight();
            if (pageW1toScreenH < fScreenHeight) {
                startScale = fCurrentPage.getScaledWidth();
                mult = fCurrentPage.getPageWidth();
                endScale = fScreenWidth;
            } else {
                startScale = fCurrentPage.getScaledHeight();
                mult = fCurrentPage.getPageHeight();
                endScale = fScreenHeight;
            }
        }
        ValueAnimator mAnimator = ValueAnimator.ofFloat(startScale, endScale);
        mAnimator.setEvaluator(new TypeEvaluator<Float>() {
            @Override
            public Float evaluate(float fraction, Float startValue, Float endValue) {
                float val = startValue + (fraction * (endValue - startValue));
                // scale × mult is the current scaled size, so the factor is target ÷ current; e.g.
                // 810 ÷ 540 = 1.5, scaled about the screen center.
                postScaleView(val / (fCurrentPage.getScale() * mult), fScreenWidth / 2f,
                        fScreenHeight / 2f);
                // Recentres after each step, because scaling about a fixed point would otherwise
                // let the page drift off center.
                translateCenter();
                return val;
            }
        });
        mAnimator.start();
    }

    /**
     * For portrait pages, or when the scaled width differs from the screen width by at least 0.1
     * px, the answer is whether the whole page is visible. A landscape or square page that exactly
     * fills the width returns false.
     */
    public boolean shouldCenterPage() {
        if (fCurrentPage.getPageWidth() < fCurrentPage.getPageHeight() || Math.abs(fScreenWidth - fCurrentPage.getScaledWidth()) >= 0.1d) {
            return isPageEntirelyInScreen();
        }

        return false;
    }

    /**
     * The width must be strictly smaller than the screen, and the height plus TOLERANCE_PADDING
     * must be strictly smaller too.
     */
    public boolean isPageEntirelyInScreen() {
        return fCurrentPage.getScaledWidth() < fScreenWidth && fCurrentPage.getScaledHeight() + TOLERANCE_PADDING < fScreenHeight;
    }

    /**
     * Compares the page with the screen along the screen's shorter side: heights on a landscape
     * screen, widths on a portrait one.
     */
    public boolean canTranslate() {
        if (fScreenWidth > fScreenHeight) {
            return fCurrentPage.getScaledHeight() > fScreenHeight;
        } else {
            return fCurrentPage.getScaledWidth() > fScreenWidth;
        }
    }

    /**
     * Resumes the selected annotation's timer; onStop pauses it.
     */
    public void onStart() {
        if (fCurrentPage.getPageData() != null &&
                fCurrentPage.getPageData().getSelected() != null) {
            fCurrentPage.getPageData().getSelected().startTimer();
        }
    }

    public void onStop() {
        if (fCurrentPage.getPageData() != null &&
                fCurrentPage.getPageData().getSelected() != null) {
            fCurrentPage.getPageData().getSelected().stopTimer();
        }
        // Also frees the slots' cached renders and drops the handler and undo listener; reinit
        // creates a new handler.
        disposePagesCache();
        fHandler = null;
        setOnUndoStateChangeListener(null);
    }

    public void disposePagesCache() {
        fCurrentPage.disposeCurrentCache();
        fRightPage.disposeCurrentCache();
        fLeftPage.disposeCurrentCache();
    }

    public void cancelThumbnailTasks() {
        fPdfRenderer.cancelThumbnailTasks();
    }

    // Rigid Movement and Scaling of View
    public void translateCenter(){
        // Shifts the page so its center lands on the screen center: dx = screenWidth/2 − (left +
        // scaledWidth/2). The vertical part is still subject to postTranslateView's clamp.
        float[] values = new float[9];
        fInteractiveViewMatrix.getValues(values);
        postTranslateView(-fPageRectangle[0] + fScreenWidth / 2f - (fCurrentPage.getScaledWidth()) / 2f,
                -fPageRectangle[1] + fScreenHeight / 2f - (fCurrentPage.getScaledHeight()) / 2f);
    }

    /**
     * direction −1 shows the previous page, +1 the next page, and 0 snaps the current page back.
     * finalPosition is the total distance the page moves left (negative means right), applied over
     * a 300 ms animation.
     */
    public void performAnimation(final int direction, final PageAnimationEndListener listener) {
        float[] values = new float[9];
        fIsAnimating = true;
        fInteractiveViewMatrix.getValues(values);
        // Offset of the left edge from its centered position. With screen 1000, page 800 and left
        // −50 this is −150, so a forward swipe travels 850: the right edge ends at −100, leaving
        // the next page drawn centered.
        float page1ZeroTo0 = fPageRectangle[0] - (fScreenWidth - (fCurrentPage.getScaledWidth())) / 2;
        float finalPosition = page1ZeroTo0 + direction * (fScreenWidth);
        // For a page wider than the screen, the swipe travels half of (page width + screen width)
        // instead of a full screen width.
        if (fCurrentPage.getScaledWidth()>fScreenWidth)
            finalPosition = page1ZeroTo0 + (fCurrentPage.getScaledWidth() +  fScreenWidth) *direction / 2f;
        // When snapping back, a narrower page returns to its centered margin; e.g. margin 100 and
        // left 50 gives travel −50. A wider page is pulled so its left edge is at 0 or its right
        // edge is at the screen edge.
        if ( direction == 0){
            //animating to center the page
            float marginDelta = (fScreenWidth - (fCurrentPage.getScaledWidth())) / 2f;
            if(marginDelta>0) {
                if(!(fPageRectangle[0]>0))
                    finalPosition = fPageRectangle[2] - fScreenWidth + marginDelta;
                else
                    finalPosition = fPageRectangle[0] - marginDelta;
            } else {
                if(fPageRectangle[0]>0)
                    finalPosition = fPageRectangle[0];
                else
                    finalPosition =  fPageRectangle[2] - fScreenWidth;
            }
        }

        ValueAnimator mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(300);
        final float toTravel = finalPosition;
        // The evaluator doubles as a per-frame callback. delta is the cumulative distance and last
        // the previous one, so each frame translates only by the increment and the total equals
        // toTravel.
        mAnimator.setEvaluator(new TypeEvaluator<Float>() {
            float delta = 0;
            float last = 0;

            @Override
            public Float evaluate(float fraction, Float startValue, Float endValue) {
                delta = toTravel * fraction;
                postTranslateView(last - delta, 0);
                last = delta;
                return startValue + (fraction * (endValue - startValue));
            }
        });
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(direction != 0)
                    fPDFPageIndex += direction;
                if (null != listener) {
                    listener.onPageAnimationEnd();
                }
                if(direction != 0) {
                    fCurrentPage.setCanUndoChangeListener(fCanUndoChangeListener);
                    fTouchManager.onPageActivated(fPDFPageIndex);
                    activateNeighbouringPages();
                }
                fIsAnimating = false;
                postInvalidate();
                // page animation has finished
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mAnimator.start();
    }

    /**
     * Once the animation ends, the current page shifts right and the left page becomes current.
     * The old right slot's cache is dropped, and that slot is reset and reused as the new left
     * slot.
     */
    public void animatePreviousPage() {
        MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing", "page_changed_from_finger_swipe_gesture", 0);
        performAnimation(-1, () -> {
                fRightPage.disposeCurrentCache();
                PdfPage temp = fRightPage;
                fRightPage = fCurrentPage;
                fCurrentPage = fLeftPage;
                fLeftPage = temp;
                temp.reset();
                centerMatrix();
                // The former current page, now on the right, gets the screen size again.
                fRightPage.setScreenSize(fScreenWidth, fScreenHeight);

        });
    }

    public void animateNextPage() {
        MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing", "page_changed_from_finger_swipe_gesture", 0);
        performAnimation(1, () -> {
                // Mirror of animatePreviousPage: the old left slot is cleared, reset and reused as
                // the new right slot.
                fLeftPage.disposeCurrentCache();
                PdfPage temp = fLeftPage;
                fLeftPage = fCurrentPage;
                fCurrentPage = fRightPage;
                fRightPage = temp;
                temp.reset();
                centerMatrix();
                fLeftPage.setScreenSize(fScreenWidth, fScreenHeight);

        });
    }

    public void setOnRenderCompleteListener(OnPageRenderComplete renderCompleteListener) {
        fRenderCompleteListener = renderCompleteListener;
    }

    public void stopInteracting() {
        fInteracting = false;
    }

    public void startInteracting() {
        fInteracting = true;
    }

    /**
     * True only when the page's top and bottom both lie strictly inside the screen.
     */
    public boolean fitsHeight() {
        return fPageRectangle[1] > 0 && fPageRectangle[3] < fScreenHeight;
    }

    /**
     * Horizontal movement is never clamped. Vertically, unless the page fits strictly inside the
     * screen, dy is cut so the top does not move below 0 and the bottom does not rise above the
     * screen height; e.g. top −30 with dy +50 becomes dy 30.
     */
    public void postTranslateView(float dx, float dy) {

        if (!fitsHeight()) {
            if(fPageRectangle[1] + dy > 0)
                dy = -fPageRectangle[1];
            if (fPageRectangle[3] + dy < fScreenHeight)
                dy = fScreenHeight - fPageRectangle[3];
        }

        // Zero movement skips the matrix update and the scrollbar wake-up.
        if (dx != 0 || dy != 0) {
            fViewMatrix.postTranslate(dx, dy);
            fInteractiveViewMatrix.postTranslate(dx,dy);
            fPageRectangle[0] += dx;
            fPageRectangle[1] += dy;
            fPageRectangle[2] += dx;
            fPageRectangle[3] += dy;

            awakenScrollBars();
        }

    }

    /**
     * The new scale is current × factor and is ignored outside the page's min/max; e.g. 1.0 × 1.25
     * is accepted only if the maximum is at least 1.25. Both matrices scale about the pivot, then
     * the bounds are remapped and fitPageOnScreen pulls the page back into view.
     */
    public void postScaleView(float scaleFactor, float px, float py) {

        float fCurrentScale = fCurrentPage.getScale() * scaleFactor;

        if (fCurrentPage.getScaleMin() <= fCurrentScale && fCurrentScale <= fCurrentPage.getScaleMax()) {

            fCurrentPage.setScale(fCurrentScale);

            if ((fCurrentPage.hasPortraitRatio() && (fCurrentPage.getScaledHeight() < fScreenHeight))
                    || (fCurrentPage.hasLandscapeRatio() && (fCurrentPage.getScaledWidth() < fScreenWidth))) {
                // When the page is smaller than the screen in the dimension the condition checks,
                // the pivot becomes half the page size at the old scale; e.g. an 800-wide page at
                // old scale 1.5 gives px 600.
                px = fCurrentPage.getPageWidth() * (fCurrentPage.getScale() / scaleFactor) / 2;
                py = fCurrentPage.getPageHeight() * (fCurrentPage.getScale() / scaleFactor) / 2;
            }
            fViewMatrix.postTranslate(-px, -py);
            fViewMatrix.postScale(scaleFactor, scaleFactor);
            fViewMatrix.postTranslate(px, py);
            fInteractiveViewMatrix.postTranslate(-px,-py);
            fInteractiveViewMatrix.postScale(scaleFactor,scaleFactor);
            fInteractiveViewMatrix.postTranslate(px,py);

            //Update Zoom Rect
            fPageRectangle[0] = 0;
            fPageRectangle[1] = 0;
            fPageRectangle[2] = fCurrentPage.getPageWidth();
            fPageRectangle[3] = fCurrentPage.getPageHeight();

            fViewMatrix.mapPoints(fPageRectangle);
            fitPageOnScreen();

            awakenScrollBars();
        }
    }

    /**
     * True for portrait or square pages that are narrower than the screen.
     */
    public boolean shouldZoomHorizontalCenter() {
        return (fCurrentPage.getPageWidth() <= fCurrentPage.getPageHeight())
                && (fCurrentPage.getScaledWidth() < fScreenWidth);
    }

    /**
     * dx = (screenWidth − pageWidth)/2 − left; e.g. screen 1000 with the page spanning 50..850
     * gives dx 50.
     */
    public void centerHorizontally() {
        postTranslateView(((fScreenWidth - (fPageRectangle[2] - fPageRectangle[0])) / 2 - fPageRectangle[0]), 0);
    }

    /**
     * Moves the currentRenderer activated Page to a given position.
     * The position must be between 0 and pagesCount - 1.
     */
    public void goToPage(int position) {
        // Clears the touch mode's state and drops every slot's cached render before activating the
        // page.
        fTouchManager.getTouchModeInstance().clear();
        disposePagesCache();
        activatePage(position);
        invalidate();
    }

    /**
     * Move the page to insure page is fully on screen.
     *
     */
    private void fitPageOnScreen() {
        // Works on each axis separately. A page that fits is pulled back when it spills past one
        // edge while the other edge is inside. A larger page may not leave a gap wider than its
        // margin; e.g. screen 1000, margin 40 and left 100 give moveX −60.
        float moveX = 0.0f;
        float moveY = 0.0f;

        if (fPageRectangle[2] - fPageRectangle[0] <= fScreenWidth) {
            if (fPageRectangle[2] <= fScreenWidth && fPageRectangle[0] < 0) {
                moveX = -fPageRectangle[0];
            }
            else if (fPageRectangle[0] >= 0 && fPageRectangle[2] > fScreenWidth) {
                moveX = fScreenWidth - fPageRectangle[2];
            }
        }
        else
        {
            if (fPageRectangle[0] - (fCurrentPage.getMarginX()) > 0) {
                moveX = -(fPageRectangle[0] - fCurrentPage.getMarginX());
            } else if (fPageRectangle[2] + fCurrentPage.getMarginX() < fScreenWidth) {
                moveX = fScreenWidth - (fPageRectangle[2] + fCurrentPage.getMarginX());
            }
        }

        if (fPageRectangle[3] - fPageRectangle[1] <= fScreenHeight) {
            if (fPageRectangle[3] <= fScreenHeight && fPageRectangle[1] < 0) {
                moveY = -fPageRectangle[1];
            }
            else if (fPageRectangle[1] >= 0 && fPageRectangle[3] > fScreenHeight) {
                moveY = fScreenHeight - fPageRectangle[3];
            }
        }
        else
        {
            if (fPageRectangle[1] - fCurrentPage.getMarginY() > 0) {
                moveY = -(fPageRectangle[1] - fCurrentPage.getMarginY());
            } else if (fPageRectangle[3] + fCurrentPage.getMarginY() < fScreenHeight) {
                moveY = fScreenHeight - (fPageRectangle[3] + fCurrentPage.getMarginY());
            }
        }

        // Move page if necessary
        if (moveX != 0 || moveY != 0) {
            fViewMatrix.postTranslate(moveX, moveY);
            fInteractiveViewMatrix.postTranslate(moveX,moveY);
            fPageRectangle[0] += moveX;
            fPageRectangle[1] += moveY;
            fPageRectangle[2] += moveX;
            fPageRectangle[3] += moveY;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        // On API 26 and later the page is drawn straight to the system canvas; older versions draw
        // into fBitmapBuffer and copy it at the end.
        if(Build.VERSION.SDK_INT >= 26) {
            fCanvasBuffer = canvas; // API >=26 draws directly to the canvas
        }

        fCanvasBuffer.drawColor(fCanvasBg);

        fCurrentPage.draw(fCanvasBuffer, fInteractiveViewMatrix);

        float pageMargin = (fScreenWidth - (fCurrentPage.getScaledWidth())) / 2;
        int pageNo = fCurrentPage.getPageNumber();
        // The left neighbour is drawn only when the current page is not the first. Its right edge
        // sits one gap left of the current page: xTrans = currentLeft − leftGap − leftWidth −
        // currentMargin, where the margin is 0 when the current page is at least screen-wide. It
        // is centered vertically.
        if (pageNo > 0) {
            float pageOffsetWidth = (fScreenWidth - (fLeftPage.getScaledWidth())) / 2;
            float leftPageWidth = fLeftPage.getScaledWidth();

            //render prevPage
            fLeftPageMatrix.reset();
            fLeftPageMatrix.setScale(fLeftPage.getScale(), fLeftPage.getScale());
            float xTrans = fPageRectangle[0] - pageOffsetWidth - leftPageWidth - (fCurrentPage.getScaledWidth() >= fScreenWidth ? 0 : pageMargin);
            float yTrans = (fScreenHeight - (fLeftPage.getScaledHeight())) / 2;
            fLeftPageMatrix.postTranslate(xTrans, yTrans);
            fLeftPage.draw(fCanvasBuffer, fLeftPageMatrix);
        }

        // The right neighbour is placed the same way, starting after the current page's right
        // edge; it needs a loaded document and is skipped on the last page.
        if (fDrawingDocument != null && pageNo < fDrawingDocument.getPagesCount() - 1) {

            //render nextPage
            float rightPageWidth = (fScreenWidth - (fRightPage.getScaledWidth())) / 2;

            fRightPageMatrix.reset();
            fRightPageMatrix.setScale(fRightPage.getScale(), fRightPage.getScale());
            float xTrans = fPageRectangle[2] + rightPageWidth + (fCurrentPage.getScaledWidth() >= fScreenWidth ? 0 : pageMargin);
            float yTrans = (fScreenHeight - (fRightPage.getScaledHeight())) / 2;
            fRightPageMatrix.postTranslate(xTrans, yTrans);
            fRightPage.draw(fCanvasBuffer, fRightPageMatrix);
        }

        // Annotations use fViewMatrix, not the interactive matrix. While one is selected, another
        // redraw is requested every 100 ms.
        if (fCurrentPage.getPageData() != null) {
            fCurrentPage.getPageData().draw(fCanvasBuffer, fViewMatrix, GraphicAttributes.getInstance(getContext()));
            if (fCurrentPage.getPageData().getSelected() != null) {
                postInvalidateDelayed(100);
            }

        }

        // The touch manager paints its overlay last, above the pages and annotations.
        fTouchManager.onDraw(fCanvasBuffer);

        if(Build.VERSION.SDK_INT < 26) { // draw the bitmap buffer to the canvas
            canvas.drawBitmap(fBitmapBuffer, 0, 0, null);
        }



    }

    /**
     * Reused for the neighbour pages and reset every frame, so onDraw allocates no matrices.
     */
    private final Matrix fLeftPageMatrix = new Matrix();
    private final Matrix fRightPageMatrix = new Matrix();

    /**
     * Maps points given as x0, y0, x1, y1… in place. If fViewMatrix cannot be inverted, inverse
     * stays identity and the points are left unchanged.
     */
    protected void mapScreenPointsToPagePoints(float[] points) {
        Matrix inverse = new Matrix();
        fViewMatrix.invert(inverse);
        inverse.mapPoints(points);
    }

    public Matrix getViewMatrix() {
        return fViewMatrix;
    }


    /**
     * Unscaled size of the current page.
     */
    public PointF getPDFSize() {
        return new PointF(fCurrentPage.getPageWidth(), fCurrentPage.getPageHeight());
    }

    public void loadThumbnail(Matrix matrix, int width, int height, int pageNo,
                              DrawingBase.ThumbnailRenderListener thumbnailRenderListener) {
        fPdfRenderer.renderThumbnail(matrix, width, height, pageNo, thumbnailRenderListener);
    }


    public void setShowSnapPoints(boolean showSnapPoints) {
        fShowSnapPoints = showSnapPoints;
    }

    public boolean getShowSnapPoints() {
        return fShowSnapPoints;
    }

    /**
     * The snapshot holds references to this view's objects, not copies, so pages and the document
     * stay shared with the view.
     */
    public ViewState getViewState() {
        ViewState viewState = new ViewState();
        viewState.save(this);
        return viewState;
    }

    public void setOnUndoStateChangeListener(UndoManager.CanUndoChangeListener onUndoStateChangeListener) {
        fCanUndoChangeListener = onUndoStateChangeListener;
        fCurrentPage.setCanUndoChangeListener(onUndoStateChangeListener);
    }

    public void restoreState(ViewState viewState) {
        viewState.restore(this);
    }

    /**
     * A FIFO queue: restore must poll in exactly the order save added. restore empties the queue,
     * so a second restore on the same object finds nothing.
     */
    public static class ViewState {
        private Queue<Object> fObjects = new LinkedList<>();

        private ViewState() {
        }

        public void save(DrawingRenderer template) {
            fObjects.clear();
            fObjects.add(template.fFileInfo);
            fObjects.add(template.fDrawingDocument);
            fObjects.add(template.fPDFPageIndex);
            fObjects.add(template.fPdfRenderer);
            fObjects.add(template.fCurrentPage);
            fObjects.add(template.fLeftPage);
            fObjects.add(template.fRightPage);
            fObjects.add(template.fMeasureData);
            fObjects.add(template.fShowSnapPoints);
        }

        public void restore(DrawingRenderer view) {
            view.fFileInfo = (FileInfo) fObjects.poll();
            view.fDrawingDocument = (DrawingDocument) fObjects.poll();
            // The page index and snap flag were boxed on save and are unboxed here.
            view.fPDFPageIndex = (Integer) fObjects.poll();
            view.fPdfRenderer = (DrawingBase) fObjects.poll();
            view.fCurrentPage = (PdfPage) fObjects.poll();
            view.fLeftPage = (PdfPage) fObjects.poll();
            view.fRightPage = (PdfPage) fObjects.poll();
            view.fMeasureData = (VWFileMetadata) fObjects.poll();
            view.fShowSnapPoints = (Boolean) fObjects.poll();
        }
    }

    private void initBackBuffers() {
    }

    /**
     * Called after a slot finishes its asynchronous render, before the view is invalidated.
     */
    public interface OnPageRenderComplete {
        void onRenderComplete(int pageNum, PdfPage page);
    }

    /**
     * Run by performAnimation's end handler after the page index changes and before the neighbours
     * are loaded.
     */
    interface PageAnimationEndListener {
        void onPageAnimationEnd();
    }

    /**
     * Matches the page number against the current, then right, then left slot. Null data is
     * ignored, and so are results for a page no slot holds.
     */
    private class RenderListener implements DrawingBase.PdfRenderListener {

        @Override
        public void renderDone(int pageNo, DrawingDocument.PageRenderData pageRenderData) {
            if (pageRenderData != null) {
                if (pageNo == fCurrentPage.getPageNumber()){
                    handlePageRenderDone(fCurrentPage, pageNo, pageRenderData);
                }else if (pageNo == fRightPage.getPageNumber()) {
                    handlePageRenderDone(fRightPage, pageNo, pageRenderData);
                } else if (pageNo == fLeftPage.getPageNumber()) {
                    handlePageRenderDone(fLeftPage, pageNo, pageRenderData);
                }
            }
        }
    }

    /**
     * Stores the render data in the slot and renders the slot asynchronously. On completion the
     * listener field is read once into a local, so it is checked and called as the same object,
     * and postInvalidate requests a redraw from any thread.
     */
    private void handlePageRenderDone(final PdfPage pdfPage, final int pageNo, DrawingDocument.PageRenderData pageRenderData) {
        pdfPage.setPageCache(pageRenderData);
        pdfPage.renderAsync(pageNo, () -> {
            OnPageRenderComplete renderCompleteListener = fRenderCompleteListener;
            if (renderCompleteListener != null) {
                renderCompleteListener.onRenderComplete(pageNo, pdfPage);
            }
            postInvalidate();
        });
    }

}

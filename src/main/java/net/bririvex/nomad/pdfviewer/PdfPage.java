/*
 * Shows one page of a DrawingDocument at a fit-to-screen size, with a cached bitmap drawn off the
 * main thread. setDocument must come first; activatePage then reads the page's display size and
 * works out the margins, the minimum zoom and the starting scale from the screen size. renderAsync
 * runs render on a thread-pool AsyncTask, which paints the page background from the render cache
 * set by setPageCache into an RGB_565 bitmap. draw paints a white page rectangle through the
 * caller's matrix, then the bitmap once it is marked rendered. fLock1 guards creating and
 * recycling the bitmap, and fLock2 guards drawing and reset.
 */
package net.bririvex.nomad.pdfviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.qoppa.android.pdfProcess.PDFPage;

import net.bririvex.nomad.data.DrawingDocument;
import net.bririvex.nomad.data.IDrawListener;
import net.bririvex.nomad.data.annotation.PageData;
import net.bririvex.nomad.data.annotation.UndoManager;
import net.bririvex.utils.NomadLogger;

public class PdfPage {

    private static final Paint sWhitePaint = new Paint();
    private static final Paint sBitmapPaint = new Paint();
    static {
        sWhitePaint.setColor(Color.WHITE);
        sWhitePaint.setStyle(Paint.Style.FILL);
        sBitmapPaint.setAntiAlias(true);
        sBitmapPaint.setFilterBitmap(true);
        sBitmapPaint.setDither(true);
    }

    /**
     * Reused by each draw call as two (x, y) corner points, (0, 0) and (width, height), which
     * mapPoints overwrites in place.
     */
    private float[] fPageRectangle = {0f, 0f, 0f, 0f};
    /**
     * Scratch matrix shared by render, which holds the bitmap scale, and draw, which holds the
     * caller's matrix combined with the inverse of that scale.
     */
    private final Matrix fMatrix = new Matrix();
    private final Object fLock1, fLock2;

    /**
     * -1 means no page is active; render and canLoad compare against this value.
     */
    private int fPageNumber = -1;
    private float fPageWidth, fPageHeight;
    /**
     * Horizontal margin is 0.125 of the screen width and vertical margin is twice that, 0.25 of
     * the screen height.
     */
    protected static final float kPageMarginCoefficient =  0.125f;
    private float fPageMarginX;
    private float fPageMarginY;
    private float fScale;
    private float fScaleMin;
    private final static float fScaleMax = 5;
    private DrawingDocument fDocument;
    private PageData fPageData;
    private PDFPage fPage;
    private Bitmap fBitmap;
    private boolean fRendered;
    private float fScreenWidth, fScreenHeight;

    private AsyncTask<Void, Void, Void> fDrawAsyncTask;
    private IDrawListener fDrawListener;

    /**
     * Page content drawn into the cached page bitmap in the background thread
     */
    private DrawingDocument.PageRenderData fRenderPageCache;

    /**
     * Page width and height stay 0 until activatePage reads them, so scale values computed before
     * that are not usable.
     */
    public PdfPage(float screenWidth, float screenHeight) {
        fLock1 = new Object();
        fLock2 = new Object();
        fScreenWidth = screenWidth;
        fScreenHeight = screenHeight;
    }

    public void setScreenSize(float screenWidth, float screenHeight) {
        fScreenWidth = screenWidth;
        fScreenHeight = screenHeight;
        // Recomputes the margins and fScaleMin, and resets fScale to the fit scale, so any zoom
        // set through setScale is replaced.
        setupScreenDimensions();
    }

    private void render(int pageNum) {

        // Runs on a background thread; a render queued for a page that is no longer active is
        // skipped.
        if (pageNum != fPageNumber) {
            return;
        }

        float scale;

        fRendered = false;
        // Fit scale, for example a 600x800 page on a 1080x1920 screen gives min(1.8, 2.4) = 1.8
        // and a 1080x1440 bitmap.
        scale = getInitialScale();
        synchronized (fLock1) {
            if (fPageWidth <= 0 || fPageHeight <= 0 || scale <= 0) {
                NomadLogger.INSTANCE.logError("PdfPage",
                        "Wrong dimension in render() - width: " + fPageWidth + ", height: " + fPageHeight + ", scale: " + scale);
                return;
            }

            // create bitmap
            fBitmap = Bitmap.createBitmap((int) (fPageWidth * scale), (int) (fPageHeight * scale), Bitmap.Config.RGB_565);
            // Clears the pixels to 0 before the background is drawn over them.
            fBitmap.eraseColor(0);

            // render page
            Canvas canvas = new Canvas(fBitmap);
            canvas.save();

            fMatrix.reset();
            fMatrix.preScale(scale, scale);

            canvas.setMatrix(fMatrix);
            // Only the cache's page background is painted; if the cache or its background is null,
            // the cleared bitmap is still marked rendered below.
            drawPage(canvas, fRenderPageCache);
            canvas.restore();
        }

        // the bitmap was rendered for an obsolete page -> don't mark it as rendered
        if (pageNum != fPageNumber) {
            return;
        }

        fRendered = true;
    }

    public float getPageWidth() {
        return fPageWidth;
    }

    public float getPageHeight() {
        return fPageHeight;
    }

    public void activatePage(int pageNumber) {

        // Out-of-range numbers are ignored and the previous page stays active; fDocument must
        // already be set.
        if (pageNumber < 0 || pageNumber >= fDocument.getPagesCount()) {
            return;
        }

        fPageNumber = pageNumber;
        fRendered = false;

        fPageData = fDocument.getPageData(pageNumber);

        PDFPage page = fDocument.getPage(fPageNumber);
        if (page != null) {
            // Display sizes are cut to whole units.
            fPageWidth = (int) page.getDisplayWidth();
            fPageHeight = (int) page.getDisplayHeight();
        }

        // With a missing or zero-sized page, the margins, the scale and any old bitmap are left
        // unchanged, though fPageNumber has already moved.
        if (fPageWidth == 0 || fPageHeight == 0) {
            return;
        }

        setupScreenDimensions();

        // The old bitmap belongs to the previous page; until renderAsync finishes, draw shows only
        // the white background.
        disposeCurrentCache();
    }

    public PageData getPageData() {
        return fPageData;
    }

    private void setupScreenDimensions() {
        // Example: on a 1080x1920 screen the margins are 135 and 480, so a 600x800 page gets
        // fScaleMin = min(945/600, 1440/800) = 1.575.
        fPageMarginX = fScreenWidth  *kPageMarginCoefficient;
        fPageMarginY = fScreenHeight *kPageMarginCoefficient * 2f;
        fScaleMin = Math.min(
                (fScreenWidth  - fPageMarginX             ) /(float) fPageWidth,
                (fScreenHeight - fPageMarginY             ) /(float) fPageHeight
        );
        // Starts at the margin-free fit scale, which is above fScaleMin.
        fScale = getInitialScale();
    }

    public void draw(Canvas canvas, Matrix matrix) {
        synchronized (fLock2) {
            // draw background
            { fPageRectangle[0] = 0; fPageRectangle[1] = 0;
                fPageRectangle[2] = fPageWidth; fPageRectangle[3] = fPageHeight;
                // drawRect treats the mapped points as left, top, right and bottom, which matches
                // the page only while the matrix only scales and translates.
                matrix.mapPoints(fPageRectangle);
                canvas.drawRect(fPageRectangle[0], fPageRectangle[1], fPageRectangle[2], fPageRectangle[3], sWhitePaint);
            }

            float paintangleScale;

            // draw bitmap
            if (fBitmap != null && fRendered) {
                // Same formula as getInitialScale, the scale the bitmap was rendered at;
                // pre-scaling by its inverse turns bitmap pixels back into page units before the
                // caller's matrix applies. At 1.8, a 1080-pixel-wide bitmap covers 600 page units.
                paintangleScale = Math.min(
                        fScreenWidth  /(float) fPageWidth,
                        fScreenHeight /(float) fPageHeight
                );
                fMatrix.set(matrix);
                fMatrix.preScale(1 / paintangleScale, 1 / paintangleScale);
                canvas.drawBitmap(fBitmap, fMatrix, sBitmapPaint);
            }
        }
    }

    public float getMarginX() {
        return fPageMarginX;
    }

    public float getMarginY() {
        return fPageMarginY;
    }

    public boolean hasLandscapeRatio() {
        return fPageWidth > fPageHeight;
    }

    public boolean hasPortraitRatio() {
        return fPageHeight > fPageWidth;
    }

    /**
     * Returns whether a background was painted; render ignores the result.
     */
    private boolean drawPage(final Canvas canvas, DrawingDocument.PageRenderData bgColor) {
        final boolean done;
        if (bgColor != null && bgColor.fPageBackground != null) {
            bgColor.fPageBackground.draw(canvas);
            done = true;
        } else {
            done = false;
        }
        return done;
    }

    public Bitmap getBackingStore() {
        return fBitmap;
    }

    public boolean hasBackingStore() {
        return fBitmap != null;
    }

    public void setPageCache(DrawingDocument.PageRenderData pageCache) {
        fRenderPageCache = pageCache;
    }

    public void reset() {
        // Cancelling and then nulling the task makes that task's onPostExecute return without
        // notifying anyone.
        if (fDrawAsyncTask != null) {
            fDrawAsyncTask.cancel(true);
            fDrawAsyncTask = null;
        }

        // Clearing happens under fLock2 so draw never sees half-reset sizes; disposeCurrentCache
        // then takes fLock1 inside this block.
        synchronized (fLock2) {
            if (fPageData != null) {
                fPageData.setCanUndoChangeListener(null);
                fPageData = null;
            }
            fPage = null;
            disposeCurrentCache();
            fPageNumber = -1;
            fPageWidth = 0;
            fPageHeight = 0;
            fPageMarginX = 0;
            fPageMarginY = 0;
            fScale = 0;
            fScaleMin = 0;
            fRenderPageCache = null;
            fRendered = false;
            fDrawListener = null;
        }
    }

    /**
     * Needs a bitmap to exist; r is in bitmap pixels and r2 is the destination on the canvas.
     */
    public void drawMagnifiedBitmap(Canvas canvas, Rect r, Rect r2) {
        canvas.drawBitmap(fBitmap, r, r2, sBitmapPaint);
    }

    public void setDocument(DrawingDocument document) {
        fDocument = document;
    }

    public DrawingDocument getDocument() {
        return fDocument;
    }

    public int getPageNumber() {
        return fPageNumber;
    }

    public boolean canLoad() {
        // True only when a document is set and the active page index lies within its page count.
        return fDocument != null && fPageNumber >= 0 && fPageNumber < fDocument.getPagesCount();
    }

    public float getScaleMin() {
        return fScaleMin;
    }

    public void setScale(float scale) {
        fScale = scale;
    }

    public float getScale() {
        return fScale;
    }

    public float getInitialScale() {
        // Uses no margins, so the page fills the screen along its tighter axis.
        float scaleX = fScreenWidth / fPageWidth;
        float scaleY = fScreenHeight / fPageHeight;
        return Math.min(scaleX, scaleY);
    }

    public float getScaledWidth() {
        return fPageWidth*fScale;
    }

    public float getScaledHeight() {
        return fPageHeight*fScale;
    }

    public void disposeCurrentCache() {
        // Waits on fLock1, so a render still drawing into the bitmap finishes before the bitmap is
        // recycled.
        synchronized (fLock1) {
            if (fBitmap != null) {
                fBitmap.recycle();
                fBitmap = null;
            }
        }
    }

    public void dispose() {
        reset();
    }

    public void setCanUndoChangeListener(UndoManager.CanUndoChangeListener listener) {
        if (fPageData != null) {
            fPageData.setCanUndoChangeListener(listener);
        }
    }

    // ASYNCHRONOUS ****************************************************************************************************

    public void renderAsync(int pageNum, IDrawListener listener) {
        fDrawListener = listener;
        // Clearing the flag first keeps draw from showing a bitmap from an earlier render while
        // the new one is prepared.
        fRendered = false;
        // On the shared thread pool, renders started for different pages may run at the same time;
        // render drops any whose page is no longer active.
        fDrawAsyncTask = new DrawAsyncTask(pageNum).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class DrawAsyncTask extends AsyncTask<Void, Void, Void> {

        private final int fPageNum;

        // ctor(s) *********************************************************************************

        private DrawAsyncTask(int pageNum) {
            fPageNum = pageNum;
        }

        // android.os.AsyncTask methods ************************************************************

        @Override
        protected Void doInBackground(Void... params) {
            render(fPageNum);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A newer renderAsync or a reset has replaced this task, so this completion must not
            // fire or clear the newer listener.
            if (fDrawAsyncTask != this) {
                return;
            }
            fDrawAsyncTask = null;
            if (fDrawListener != null) {
                // Called on the main thread, at most once per renderAsync, and then dropped.
                fDrawListener.onDrawFinish();
                fDrawListener = null;
            }
        }
    }

    public float getScaleMax() {
        return fScaleMax;
    }
}

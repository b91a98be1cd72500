// Stand-in for the commercial PDF library's page (com.qoppa.android.pdfProcess.PDFPage), on a
// pdfbox-android page. Display coordinates: points, origin at the top left of the page as shown
// (crop box, page rotation applied).
package com.qoppa.android.pdfProcess;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.qoppa.android.pdf.PDFException;
import com.qoppa.android.pdf.annotations.Annotation;
import com.qoppa.android.pdf.annotations.Link;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Wraps a pdfbox page for one PDFDocument: canvases from createCanvas record drawing that flush
 * appends to the page content before each render and save, and toPdf maps top-left display points
 * through the page rotation into PDF space. The picture renders the page at the canvas's scale,
 * capped so the longer side stays within 4096 pixels, and renders again only when a larger scale
 * is needed.
 */
public class PDFPage {
    /** The largest side, in pixels, a page is rendered at. */
    private static final int MAX_RENDER_SIDE = 4096;

    private final PDFDocument fDocument;
    private final PDPage fPage;
    private final List<PDFCanvas> fCanvases = new ArrayList<>();

    PDFPage(PDFDocument document, PDPage page) {
        fDocument = document;
        fPage = page;
    }

    public PDFDocument getDocument() {
        return fDocument;
    }

    public PDPage getPDPage() {
        return fPage;
    }

    private int rotation() {
        return ((fPage.getRotation() % 360) + 360) % 360;
    }

    public float getDisplayWidth() {
        PDRectangle crop = fPage.getCropBox();
        return rotation() % 180 == 0 ? crop.getWidth() : crop.getHeight();
    }

    public float getDisplayHeight() {
        PDRectangle crop = fPage.getCropBox();
        return rotation() % 180 == 0 ? crop.getHeight() : crop.getWidth();
    }

    public int getPageIndex() {
        return fDocument.getPDDocument().getPages().indexOf(fPage);
    }

    /** A canvas whose drawing goes into the page's content (written when the document is saved or rendered). */
    public synchronized PDFCanvas createCanvas() throws PDFException {
        PDFCanvas canvas = new PDFCanvas(this);
        fCanvases.add(canvas);
        return canvas;
    }

    public IPicture getIPicture() throws PDFException {
        return new IPicture() {
            private Bitmap fRendered;
            private float fRenderedScale;

            @Override
            public void draw(Canvas canvas) {
                float[] values = new float[9];
                canvas.getMatrix().getValues(values);
                float scale = Math.max(1f, (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]));
                double side = Math.max(getDisplayWidth(), getDisplayHeight());
                scale = (float) Math.min(scale, MAX_RENDER_SIDE / Math.max(side, 1));
                if (fRendered == null || fRenderedScale < scale) {
                    try {
                        fRendered = render(scale);
                        fRenderedScale = scale;
                    } catch (IOException e) {
                        Log.e("PDFPage", "Cannot render page " + getPageIndex(), e);
                        return;
                    }
                }
                canvas.save();
                canvas.scale(1f / fRenderedScale, 1f / fRenderedScale);
                canvas.drawBitmap(fRendered, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                canvas.restore();
            }
        };
    }

    private Bitmap render(float scale) throws IOException {
        synchronized (fDocument) {
            flush();
            return new PDFRenderer(fDocument.getPDDocument()).renderImage(getPageIndex(), scale);
        }
    }

    public Vector<Annotation> getAnnotations() throws PDFException {
        Vector<Annotation> result = new Vector<>();
        try {
            for (PDAnnotation annotation : fPage.getAnnotations()) {
                result.add(annotation instanceof PDAnnotationLink
                        ? new Link((PDAnnotationLink) annotation, this)
                        : new Annotation(annotation, this));
            }
        } catch (IOException e) {
            throw new PDFException("Cannot read the page's annotations", e);
        }
        return result;
    }

    /** Display point (x, y) to PDF user space. */
    float[] toPdf(float x, float y) {
        PDRectangle c = fPage.getCropBox();
        switch (rotation()) {
            case 90:
                return new float[]{c.getLowerLeftX() + y, c.getLowerLeftY() + x};
            case 180:
                return new float[]{c.getUpperRightX() - x, c.getLowerLeftY() + y};
            case 270:
                return new float[]{c.getUpperRightX() - y, c.getUpperRightY() - x};
            default:
                return new float[]{c.getLowerLeftX() + x, c.getUpperRightY() - y};
        }
    }

    /** Writes what the canvases recorded into the page's content stream. */
    synchronized void flush() throws IOException {
        boolean pending = false;
        for (PDFCanvas canvas : fCanvases) pending |= canvas.hasOperations();
        if (!pending) return;
        try (PDPageContentStream stream = new PDPageContentStream(fDocument.getPDDocument(), fPage,
                PDPageContentStream.AppendMode.APPEND, true, true)) {
            for (PDFCanvas canvas : fCanvases) canvas.writeTo(stream);
        }
    }
}

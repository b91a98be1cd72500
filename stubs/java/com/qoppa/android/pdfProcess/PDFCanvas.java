// Stand-in for the commercial PDF library's page canvas (com.qoppa.android.pdfProcess.PDFCanvas): records
// lines, rectangles, curves, paths, text and images in page display coordinates (origin top left, mapped
// first through the canvas matrix) and writes them as PDF content through pdfbox-android.
package com.qoppa.android.pdfProcess;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.qoppa.android.pdf.PDFException;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PDFCanvas {
    private interface Operation {
        void write(PDPageContentStream stream) throws IOException;
    }

    private final PDFPage fPage;
    private final Matrix fMatrix = new Matrix();
    private final List<Operation> fOperations = new ArrayList<>();

    PDFCanvas(PDFPage page) {
        fPage = page;
    }

    /** The transform applied to every coordinate drawn after it changes. */
    public Matrix getCanvasMatrix() {
        return fMatrix;
    }

    public void drawLine(float x1, float y1, float x2, float y2, PDFPaint paint) {
        final float[] p = map(x1, y1, x2, y2);
        final Style s = new Style(paint);
        add(stream -> {
            s.apply(stream);
            stream.moveTo(p[0], p[1]);
            stream.lineTo(p[2], p[3]);
            stream.stroke();
        });
    }

    public void drawRect(float left, float top, float right, float bottom, PDFPaint paint) {
        final float[] p = map(left, top, right, top, right, bottom, left, bottom);
        final Style s = new Style(paint);
        add(stream -> {
            s.apply(stream);
            stream.moveTo(p[0], p[1]);
            for (int i = 2; i < p.length; i += 2) stream.lineTo(p[i], p[i + 1]);
            stream.closePath();
            s.paint(stream);
        });
    }

    /** A cubic Bezier from (x1, y1) through the controls (x2, y2), (x3, y3) to (x4, y4). */
    public void drawCurve(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, PDFPaint paint) {
        final float[] p = map(x1, y1, x2, y2, x3, y3, x4, y4);
        final Style s = new Style(paint);
        add(stream -> {
            s.apply(stream);
            stream.moveTo(p[0], p[1]);
            stream.curveTo(p[2], p[3], p[4], p[5], p[6], p[7]);
            s.paint(stream);
        });
    }

    public void drawPath(PDFPath path, PDFPaint paint) {
        final List<float[]> segments = new ArrayList<>();
        for (float[] segment : path.fSegments) {
            float[] p = map(segment[0], segment[1]);
            segments.add(new float[]{p[0], p[1], segment[2]});
        }
        final Style s = new Style(paint);
        add(stream -> {
            if (segments.isEmpty()) return;
            s.apply(stream);
            for (float[] segment : segments) {
                if (segment[2] != 0) stream.moveTo(segment[0], segment[1]);
                else stream.lineTo(segment[0], segment[1]);
            }
            s.paint(stream);
        });
    }

    /** Text with its baseline starting at (x, y). Fails for characters the standard font can't encode. */
    public void drawText(final String text, final int color, float x, float y, PDFFont font) throws PDFException {
        final PDFont pdFont = font.getPDFont();
        try {
            pdFont.encode(text);
        } catch (IOException | IllegalArgumentException e) {
            throw new PDFException("The font " + font.getFontName() + " cannot show: " + text, e);
        }
        final float size = font.getSize();
        final com.tom_roush.pdfbox.util.Matrix m = placement(x, y, 1, 1);
        add(stream -> {
            alpha(stream, Color.alpha(color), true);
            stream.setNonStrokingColor(Color.red(color), Color.green(color), Color.blue(color));
            stream.beginText();
            stream.setFont(pdFont, size);
            stream.setTextMatrix(m);
            stream.showText(text);
            stream.endText();
        });
    }

    /** The bitmap at one point per pixel with its top left corner at (x, y). */
    public void drawBitmap(Bitmap bitmap, int x, int y, ImageParam param) throws PDFException {
        drawBitmap(bitmap, x, y, bitmap.getWidth(), bitmap.getHeight(), param);
    }

    /** The bitmap scaled to width x height points with its top left corner at (x, y). */
    public void drawBitmap(Bitmap bitmap, int x, int y, int width, int height, ImageParam param) throws PDFException {
        final PDImageXObject image;
        try {
            image = LosslessFactory.createFromImage(fPage.getDocument().getPDDocument(), bitmap);
        } catch (IOException e) {
            throw new PDFException("Cannot store the image", e);
        }
        // The image's unit square: origin at its bottom left corner, y up.
        final com.tom_roush.pdfbox.util.Matrix m = placement(x, y + height, width, height);
        add(stream -> stream.drawImage(image, m));
    }

    boolean hasOperations() {
        return !fOperations.isEmpty();
    }

    /** Writes and forgets what was recorded, so a second save doesn't draw it twice. */
    void writeTo(PDPageContentStream stream) throws IOException {
        for (Operation operation : fOperations) {
            stream.saveGraphicsState();
            operation.write(stream);
            stream.restoreGraphicsState();
        }
        fOperations.clear();
    }

    private synchronized void add(Operation operation) {
        fOperations.add(operation);
    }

    /** Display points through the canvas matrix into PDF user space. */
    private float[] map(float... points) {
        float[] mapped = points.clone();
        fMatrix.mapPoints(mapped);
        for (int i = 0; i < mapped.length; i += 2) {
            float[] p = fPage.toPdf(mapped[i], mapped[i + 1]);
            mapped[i] = p[0];
            mapped[i + 1] = p[1];
        }
        return mapped;
    }

    /** A PDF matrix putting a unit square's origin at display (x, y), its x along display x (sx long)
     * and its y up the display (sy long). */
    private com.tom_roush.pdfbox.util.Matrix placement(float x, float y, float sx, float sy) {
        float[] p = map(x, y, x + sx, y, x, y - sy);
        return new com.tom_roush.pdfbox.util.Matrix(p[2] - p[0], p[3] - p[1], p[4] - p[0], p[5] - p[1], p[0], p[1]);
    }

    private static void alpha(PDPageContentStream stream, int alpha, boolean fill) throws IOException {
        if (alpha == 255) return;
        PDExtendedGraphicsState state = new PDExtendedGraphicsState();
        if (fill) state.setNonStrokingAlphaConstant(alpha / 255f);
        else state.setStrokingAlphaConstant(alpha / 255f);
        stream.setGraphicsStateParameters(state);
    }

    /** A copy of the paint as it was when the shape was drawn. */
    private static final class Style {
        final int stroke, fill;
        final float width;
        final PDFPaint.Style style;

        Style(PDFPaint paint) {
            stroke = paint.getStrokeColor();
            fill = paint.getFillColor();
            width = paint.getStrokeWidth();
            style = paint.getStyle();
        }

        void apply(PDPageContentStream stream) throws IOException {
            stream.setLineWidth(width);
            stream.setStrokingColor(Color.red(stroke), Color.green(stroke), Color.blue(stroke));
            stream.setNonStrokingColor(Color.red(fill), Color.green(fill), Color.blue(fill));
            if (Color.alpha(stroke) != 255 || Color.alpha(fill) != 255) {
                PDExtendedGraphicsState state = new PDExtendedGraphicsState();
                state.setStrokingAlphaConstant(Color.alpha(stroke) / 255f);
                state.setNonStrokingAlphaConstant(Color.alpha(fill) / 255f);
                stream.setGraphicsStateParameters(state);
            }
        }

        void paint(PDPageContentStream stream) throws IOException {
            switch (style) {
                case FILL:
                    stream.fill();
                    break;
                case FILLANDSTROKE:
                    stream.fillAndStroke();
                    break;
                default:
                    stream.stroke();
            }
        }
    }
}

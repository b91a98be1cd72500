// Stand-in for the commercial PDF library's page annotation (com.qoppa.android.pdf.annotations.Annotation):
// wraps a pdfbox-android annotation; its rectangle is given in page display coordinates (origin top left).
package com.qoppa.android.pdf.annotations;

import android.graphics.RectF;

import com.qoppa.android.pdf.PDFException;
import com.qoppa.android.pdfProcess.PDFPage;
import com.qoppa.android.pdfViewer.actions.Action;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.util.Vector;

public class Annotation {
    protected final PDAnnotation fAnnotation;
    private final RectF fRectangle;

    public Annotation(PDAnnotation annotation, PDFPage page) {
        fAnnotation = annotation;
        PDRectangle r = annotation.getRectangle();
        if (r == null) {
            fRectangle = new RectF();
        } else {
            float h = page.getDisplayHeight();
            PDRectangle crop = page.getPDPage().getCropBox();
            float left = r.getLowerLeftX() - crop.getLowerLeftX();
            float bottom = r.getLowerLeftY() - crop.getLowerLeftY();
            fRectangle = new RectF(left, h - (bottom + r.getHeight()), left + r.getWidth(), h - bottom);
        }
    }

    public RectF getRectangle() {
        return fRectangle;
    }

    /** Annotations other than links carry no actions here. */
    public Vector<Action> getActions(PDFPage page) throws PDFException {
        return new Vector<>();
    }
}

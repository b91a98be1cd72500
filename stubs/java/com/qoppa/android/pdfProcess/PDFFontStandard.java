// Stand-in for the commercial PDF library's standard-14 font (com.qoppa.android.pdfProcess.PDFFontStandard):
// maps family and style to pdfbox-android's Type 1 standard fonts; metrics come from their AFM data.
package com.qoppa.android.pdfProcess;

import android.graphics.Paint;

import com.qoppa.android.pdfViewer.fonts.StandardFontTF;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDFontDescriptor;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

/**
 * Picks a pdfbox Type 1 standard font by family and by the bold and italic bits of the style;
 * getFontMetrics scales the descriptor metrics by size/1000 and negates them, so ascent 700 at
 * size 12 gives -8.4.
 */
public class PDFFontStandard extends PDFFont {
    public enum PDFFontFamily {HELVETICA, TIMESROMAN, COURIER}

    private final PDFFontFamily fFamily;
    private final Style fStyle;
    private final float fSize;

    public PDFFontStandard(PDFFontFamily family, Style style, float size) {
        fFamily = family;
        fStyle = style;
        fSize = size;
    }

    @Override
    public Style getStyle() {
        return fStyle;
    }

    @Override
    public String getFontName() {
        return fFamily.name();
    }

    @Override
    public float getSize() {
        return fSize;
    }

    /** Metrics in the Android sense: top and ascent above the baseline are negative. */
    public Paint.FontMetrics getFontMetrics() {
        PDFontDescriptor d = getPDFont().getFontDescriptor();
        float scale = fSize / 1000f;
        Paint.FontMetrics fm = new Paint.FontMetrics();
        PDRectangle box = d.getFontBoundingBox();
        fm.ascent = -d.getAscent() * scale;
        fm.descent = -d.getDescent() * scale;
        fm.top = box != null ? -box.getUpperRightY() * scale : fm.ascent;
        fm.bottom = box != null ? -box.getLowerLeftY() * scale : fm.descent;
        fm.leading = 0;
        return fm;
    }

    @Override
    PDFont getPDFont() {
        StandardFontTF.ensureResources();
        boolean bold = fStyle == Style.BOLD || fStyle == Style.BOLDITALIC;
        boolean italic = fStyle == Style.ITALIC || fStyle == Style.BOLDITALIC;
        switch (fFamily) {
            case COURIER:
                return bold ? (italic ? PDType1Font.COURIER_BOLD_OBLIQUE : PDType1Font.COURIER_BOLD)
                        : (italic ? PDType1Font.COURIER_OBLIQUE : PDType1Font.COURIER);
            case TIMESROMAN:
                return bold ? (italic ? PDType1Font.TIMES_BOLD_ITALIC : PDType1Font.TIMES_BOLD)
                        : (italic ? PDType1Font.TIMES_ITALIC : PDType1Font.TIMES_ROMAN);
            default:
                return bold ? (italic ? PDType1Font.HELVETICA_BOLD_OBLIQUE : PDType1Font.HELVETICA_BOLD)
                        : (italic ? PDType1Font.HELVETICA_OBLIQUE : PDType1Font.HELVETICA);
        }
    }
}

// Stand-in for the commercial PDF library's font (com.qoppa.android.pdfProcess.PDFFont).
package com.qoppa.android.pdfProcess;

public abstract class PDFFont {
    public enum Style {NORMAL, BOLD, ITALIC, BOLDITALIC}

    public abstract Style getStyle();

    public abstract String getFontName();

    public abstract float getSize();

    /** The font the PDF package writes with. */
    abstract com.tom_roush.pdfbox.pdmodel.font.PDFont getPDFont();
}

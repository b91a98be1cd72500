// Stand-in for the commercial PDF library's paint (com.qoppa.android.pdfProcess.PDFPaint): stroke and
// fill colours (ARGB), stroke width and style for the shapes a PDFCanvas writes.
package com.qoppa.android.pdfProcess;

import android.graphics.Color;

public class PDFPaint {
    public enum Style {FILL, STROKE, FILLANDSTROKE}

    private int fStrokeColor = Color.BLACK;
    private int fFillColor = Color.BLACK;
    private float fStrokeWidth = 1f;
    private Style fStyle = Style.STROKE;

    public int getStrokeColor() { return fStrokeColor; }

    public void setStrokeColor(int color) { fStrokeColor = color; }

    public int getFillColor() { return fFillColor; }

    public void setFillColor(int color) { fFillColor = color; }

    public float getStrokeWidth() { return fStrokeWidth; }

    public void setStrokeWidth(float width) { fStrokeWidth = width; }

    public Style getStyle() { return fStyle; }

    public void setStyle(Style style) { fStyle = style; }
}

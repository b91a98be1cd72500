package net.bririvex.nomad.measure.export.pdf

import android.graphics.RectF
import com.qoppa.android.pdfProcess.PDFFont

/**
 * This class represents a complete label on the PDF page.
 * It consists of:
 * 1. Bounding rectangle whose bounds specify the border of the black rectangle that will be displayed on the PDF page.
 * 2. Label of the length of a segment the label belongs to specified as string (e.g. "5 feet").
 * 3. PDFFont that specifies the font of the label.
 * 4. Specification of the text's starting point (bottom left corner). */
data class Label(val labelText: String, val labelFont: PDFFont, val labelBound: RectF, val textStart: Point)

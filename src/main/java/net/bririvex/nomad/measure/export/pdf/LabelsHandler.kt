package net.bririvex.nomad.measure.export.pdf

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import com.qoppa.android.pdfProcess.PDFCanvas
import com.qoppa.android.pdfProcess.PDFFont
import com.qoppa.android.pdfProcess.PDFFontStandard

private const val NORMAL_FONT_SIZE = 25.0f
private const val LARGE_FONT_SIZE = 35.0f
private const val SMALL_FONT_SIZE = 15.0f
private val PDF_FONT_FAMILY = PDFFontStandard.PDFFontFamily.HELVETICA
private val PDF_FONT_STYLE = PDFFont.Style.BOLD
private const val PADDING_LABEL = 5

/**
 * This function draws labels in provided [List<SegmentData>] on the page of the [PDFCanvas].
 */
internal fun PDFCanvas.drawLabels(segmentData: List<SegmentData>) {
    // Labels are placed first so that separation works on their final page positions.
    segmentData
        .map { it.placeLabel() }
        .toMutableList()
        .makeLabelsDisjoint()
        .forEach {
            val labelBound = it.labelBound
            val textStart = it.textStart
            drawRect(labelBound.left, labelBound.top, labelBound.right, labelBound.bottom, LABELS_PAINT)
            drawText(it.labelText, Color.BLACK, textStart.x, textStart.y, it.labelFont)
        }
}

/** Converts [SegmentData] to [Label]. */
internal fun SegmentData.placeLabel(): Label {
    // Font size follows the segment's length, not the label's length.
    val font = chooseFont(calculateDistanceBetweenPoints2D(start, end))
    // Text is measured where the font metrics put it, then centred on the segment's midpoint.
    val boundingRectangle = font.calculateBoundingRectangleOfText(labelText).placeOnPosition(start, end)
    val paddedRectangle = boundingRectangle.addPadding()
    val pageShift = paddedRectangle.calculateHorizontalOffset()
    val finalBound = RectF(
        paddedRectangle.left + pageShift, paddedRectangle.top,
        paddedRectangle.right + pageShift, paddedRectangle.bottom
    )
    // The unpadded bounds set the text start, so the text sits inside the padding and gets the
    // same page shift as the box.
    val newStart = Point(x = boundingRectangle.left + pageShift, y = boundingRectangle.bottom)
    return Label(labelText = labelText, labelFont = font, labelBound = finalBound, textStart = newStart)
}

/**
 * Sets the bounding rectangle that will be drawn on the PDF page
 * on the position specified by starting, and ending points. */
private fun RectF.placeOnPosition(start: Point, end: Point) = apply {
    val width = width()
    val height = height()
    // Width and height are read first because setting left changes width().
    left = start.x.middle(end.x) - width / 2
    right = start.x.middle(end.x) + width / 2
    top = start.y.middle(end.y) - height / 2
    bottom = start.y.middle(end.y) + height / 2
}

private fun Float.middle(other: Float): Float = (this + other) / 2

private fun PDFFont.calculateBoundingRectangleOfText(text: String): RectF {
    val paint = Paint()
    val bounds = Rect()

    paint.setFontSettings(this)
    paint.getTextBounds(text, 0, text.length, bounds)

    return bounds.toRectF()
}

private fun Paint.setFontSettings(font: PDFFont) {
    val style = font.style.getStyle()
    val fontFamily = font.fontName.getFontFamily()
    // Necessary for measuring bounding rectangle of the text.
    this.typeface = Typeface.create(fontFamily, style)
    this.textSize = font.size
}

private fun PDFFont.Style.getStyle() =
    when (this) {
        PDFFont.Style.NORMAL -> Typeface.NORMAL
        PDFFont.Style.BOLD -> Typeface.BOLD
        PDFFont.Style.BOLDITALIC -> Typeface.BOLD_ITALIC
        PDFFont.Style.ITALIC -> Typeface.ITALIC
    }

/**
 * Only HELVETICA is mapped. Any other font name throws NotRecognizedFontOfLabelException.
 */
private fun String.getFontFamily(): String =
    when (this) {
        "HELVETICA" -> "helvetica"
        else ->
            throw NotRecognizedFontOfLabelException("Unknown font of the label: $this")
    }

/**
 * This function chooses the font depending on the length of the segment irrespective of the length of the label.
 * @param lengthOfLineProjection Length of a projection of a segment that is drawn in a given label.
 * @return PDFFont based on given length.
 */
private fun chooseFont(lengthOfLineProjection: Float): PDFFontStandard {
    return when {
        // The first match wins, so exactly 100 is small and exactly 200 is normal. Negative
        // lengths fall through to large.
        lengthOfLineProjection in 0.0f..100.0f -> constructFont(SMALL_FONT_SIZE)
        lengthOfLineProjection in 100.0f..200.0f -> constructFont(NORMAL_FONT_SIZE)
        else -> constructFont(LARGE_FONT_SIZE)
    }
}

/**
 * Function that forms desired font.
 */
private fun constructFont(size: Float): PDFFontStandard {
    return PDFFontStandard(PDF_FONT_FAMILY, PDF_FONT_STYLE, size)
}

/**
 * Adds padding to the bounding rectangle of text.
 */
private fun RectF.addPadding() =
    RectF(
        left - PADDING_LABEL.toFloat(),
        top - PADDING_LABEL.toFloat(),
        right + PADDING_LABEL.toFloat(),
        bottom + PADDING_LABEL.toFloat()
    )

/**
 * This function computes how much is the rectangle out of the page in the horizontal axis.
 * We can use this information to move the entire rectangle and bring it to the page.
 */
private fun RectF.calculateHorizontalOffset(): Float {
    val startBoundingX = left
    val endBoundingX = right

    // A left edge at -8 gives +8, moving the box right. A right edge 12 past PAGE_SIZE.width gives
    // -12.
    return startBoundingX.sizeOutOfPageLeft() - endBoundingX.sizeOutOfPageRight()
}

/**
 * This function computes how much is the rectangle out of the page on the left side.
 */
private fun Float.sizeOutOfPageLeft() = if (this < 0) -this else 0f

/**
 * This function computes how much is the rectangle out of the page on the right side.
 * Note, that this function may generate wrong position in case where the bounding
 * rectangle is as large as PAGE_SIZE.width.
 */
private fun Float.sizeOutOfPageRight(): Float {
    return if (this > PAGE_SIZE.width) {
        this - PAGE_SIZE.width
    } else 0f
}

/*
 * Holds the page constants and geometry helpers the exporter relies on. Segment lengths are
 * measured in 3D and formatted in the unit from preferences to become label text. Shapes are
 * flattened to point lists for bounding-box and plane detection.
 */
package net.bririvex.nomad.measure.export.pdf

import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import com.google.ar.sceneform.math.Vector3
import com.qoppa.android.pdfProcess.PDFPaint
import kotlin.math.pow
import kotlin.math.sqrt
import net.bririvex.arutils.math.toVector3
import net.bririvex.measuring.components.Segment
import net.bririvex.measuring.components.Shape
import net.bririvex.measuring.unitsettings.distanceToStringTransform
import net.bririvex.nomad.data.PreferencesConstants

internal val PAGE_SIZE = Size(STANDARD_WIDTH,
    STANDARD_HEIGHT
)

/**
 * Margin kept on each side by calculateCoefficient, so 200 is removed from each page dimension
 * before fitting.
 */
internal const val PAGE_PADDING = 100

/**
 * Component indices used both for Segment coordinate lists and for choosing Vector3 axes.
 */
internal const val X_DIM = 0
internal const val Y_DIM = 1
internal const val Z_DIM = 2

private const val STANDARD_WIDTH = 1240f
private const val STANDARD_HEIGHT = 1754f

internal val LABELS_PAINT by lazy {
    prepareLabelsPaint()
}

internal fun calculateDistanceBetweenPoints2D(start: Point, end: Point): Float {
    return sqrt((end.y - start.y).pow(2) + (end.x - start.x).pow(2))
}

internal fun calculateDistanceBetweenPoints3D(
    start: List<Float>,
    end: List<Float>
): Float {
    return sqrt((end[0] - start[0]).pow(2) + (end[1] - start[1]).pow(2)
            + (end[2] - start[2]).pow(2))
}

/**
 * The unit is read from preferences on every call.
 */
internal fun Segment.getLabelText(): String {
    val distance = calculateDistanceBetweenPoints3D(start, end)
    val measurementUnit = PreferencesConstants.getMeasurementUnit()

    return distanceToStringTransform(distance, measurementUnit)
}

internal fun Rect.toRectF(): RectF = RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

private fun prepareLabelsPaint(): PDFPaint {
    return PDFPaint().apply {
        style = PDFPaint.Style.FILLANDSTROKE
        strokeColor = Color.rgb(45, 168, 245)
        fillColor = Color.rgb(141, 209, 250)
    }
}

/**
 * Returns true only when all four edges differ. Rectangles sharing any single edge value count as
 * not different.
 */
internal fun RectF.isDifferentFrom(other: RectF) : Boolean {
    return this.left != other.left
            && this.right != other.right
            && this.top != other.top
            && this.bottom != other.bottom
}

/**
 * Adds two points per segment, so endpoints shared by neighbouring segments appear more than once.
 * A shape with no segments gives an empty list.
 */
internal fun Shape.listAllPoints(): List<Vector3> {
    return mutableListOf<Vector3>()
        .apply {
            segments.forEach {
                addAll(listOf(it.start.toVector3(), it.end.toVector3()))
            }
        }
}

internal fun Point.offset(offsetX: Float, offsetY: Float): Point {
    return Point(this.x + offsetX, this.y + offsetY)
}

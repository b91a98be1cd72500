/*
 * Renders a measurement as a one-page PDF. The bounding box of all points is stored in min and
 * max, then used to scale and centre the drawing. The lines canvas matrix is built from that box.
 * Each drawn segment becomes a line on one canvas, and its label text and matrix-mapped endpoints
 * are collected in segmentData. That list goes to drawLabels on a second canvas only after every
 * line is drawn. The order in drawMeasurement matters: extremes first, then scale, then matrix,
 * then lines, then labels.
 */
package net.bririvex.nomad.measure.export.pdf

import android.graphics.Matrix
import com.google.ar.sceneform.math.Vector3
import com.qoppa.android.pdfProcess.PDFCanvas
import com.qoppa.android.pdfProcess.PDFDocument
import com.qoppa.android.pdfProcess.PDFPaint
import com.qoppa.android.pdfViewer.fonts.StandardFontTF
import java.io.File
import kotlin.math.abs
import net.bririvex.measuring.components.Measurement
import net.bririvex.measuring.components.Shape
import net.bririvex.measuring.components.findMainDiagonal
import net.bririvex.measuring.components.listAllPoints as listAllMeasurementPoints
import net.bririvex.nomad.app.BririvexApp

internal class PdfExport {

    /**
     * Every instance assigns the application's asset manager to the font class's static field when
     * constructed, so it is set before any export runs.
     */
    init {
        StandardFontTF.mAssetMgr = BririvexApp.getAppContext().assets
    }

    private val paint: PDFPaint = PDFPaint()
    /**
     * Filled by addLabel while lines are drawn and read afterwards by drawLabels. It is cleared at
     * the start of each export.
     */
    private val segmentData = mutableListOf<SegmentData>()
    /**
     * Opposite corners of the bounding box of all measurement points, assigned by
     * initExtremalCoordinates. For the XY and ZY planes the symmetry helpers negate and swap them
     * in place. Reading them before an export throws UninitializedPropertyAccessException.
     */
    lateinit var min: Vector3
    lateinit var max: Vector3

    /**
     * Builds a single page of PAGE_SIZE with two canvases, one for lines and one for labels, and
     * saves it to the file's path.
     */
    fun createPdfFromMeasurement(file: File, measurement: Measurement) {
        val pdfDocument = PDFDocument()
        val pdfPage = pdfDocument.appendNewPage(PAGE_SIZE.width, PAGE_SIZE.height)
        val linesCanvas = pdfPage.createCanvas()
        val labelsCanvas = pdfPage.createCanvas()

        drawMeasurement(measurement, linesCanvas, labelsCanvas)

        pdfDocument.saveCopy(file.path)
    }

    private fun drawMeasurement(
        measurement: Measurement,
        linesCanvas: PDFCanvas,
        labelsCanvas: PDFCanvas
    ) {
        // Cleared first so labels left over from an earlier export on this instance are not drawn
        // again.
        segmentData.clear()
        initExtremalCoordinates(measurement)

        // the drawing is always projected onto the XZ plane
        val planeType = PlaneType.XZ
        // The coefficient comes from the untouched extremes. The later negate-and-swap keeps every
        // extent the same, so the coefficient stays valid.
        val coefficient = calculateScaleCoefficient(planeType, min, max)

        val matrix = linesCanvas.canvasMatrix
        val indices = composeTransformations(matrix, planeType, coefficient)

        linesCanvas.apply {
            drawShapes(this, measurement, indices, planeType)
        }
        labelsCanvas.apply {
            drawLabels(segmentData)
        }
    }

    private fun initExtremalCoordinates(measurement: Measurement) {
        val points = measurement.listAllMeasurementPoints()
        val (minPoint, maxPoint) = findMainDiagonal(points)
        min = minPoint
        max = maxPoint
    }

    /**
     * Appends to the matrix in this order: optional mirror, move the box corner to the origin,
     * scale, centre on the page, optional 180-degree turn about the page centre. Returns which
     * coordinate components become the page's horizontal and vertical axes.
     */
    private fun composeTransformations(
        matrix: Matrix,
        planeType: PlaneType,
        coefficient: Float
    ): PlaneOfProjectionCoordinateIndices {
        return when (planeType) {
            PlaneType.XY -> {
                addSymmetryByX(matrix)

                applyCommonTransformations(matrix, min.x, min.y, max.x, max.y, coefficient)

                addRotation180ByCenter(matrix)

                PlaneOfProjectionCoordinateIndices(X_DIM, Y_DIM)
            }

            PlaneType.XZ -> {
                applyCommonTransformations(matrix, min.x, min.z, max.x, max.z, coefficient)

                PlaneOfProjectionCoordinateIndices(X_DIM, Z_DIM)
            }

            PlaneType.ZY -> {
                addSymmetryByXY(matrix)

                applyCommonTransformations(matrix, min.z, min.y, max.z, max.y, coefficient)

                addRotation180ByCenter(matrix)

                PlaneOfProjectionCoordinateIndices(Z_DIM, Y_DIM)
            }
        }
    }

    private fun drawShapes(
        canvas: PDFCanvas,
        measurement: Measurement,
        indices: PlaneOfProjectionCoordinateIndices,
        planeType: PlaneType
    ) {
        // Keeps only shapes whose own bounding box is classified as the projection plane. For XZ,
        // shapes lying mainly in XY or ZY are skipped.
        measurement.shapes
            .filter { shapeIsFromDifferentPlane(it, planeType) }
            .forEach { shape ->
                drawShape(canvas, shape, indices)
            }
    }

    private fun drawShape(
        canvas: PDFCanvas,
        shape: Shape,
        indices: PlaneOfProjectionCoordinateIndices
    ) {
        val segments = shape.segments

        segments
            .map {
                // The label uses the full 3D segment length, not the projected one.
                it to it.getLabelText()
            }
            .forEach { (segment, labelText) ->
                canvas.drawLineAndLabel(
                    labelText,
                    start = Point(
                        segment.start[indices.indexX],
                        segment.start[indices.indexY]
                    ),
                    end = Point(
                        segment.end[indices.indexX],
                        segment.end[indices.indexY]
                    )
                )
            }
    }

    private fun shapePlaneType(shape: Shape): PlaneType {
        val points = shape.listAllPoints()
        val (min, max) = findMainDiagonal(points)
        return detectPlane(min, max)
    }

    /**
     * Returns true when the shape's own detected plane equals projectionPlane.
     */
    private fun shapeIsFromDifferentPlane(
        shape: Shape,
        projectionPlane: PlaneType
    ): Boolean {
        val points = shape.listAllPoints()
        val (min, max) = findMainDiagonal(points)
        val classifiedPlaneType = detectPlane(min, max)
        return classifiedPlaneType == projectionPlane
    }

    private fun PDFCanvas.drawLineAndLabel(
        labelText: String,
        start: Point,
        end: Point
    ) {
        drawLine(start.x, start.y, end.x, end.y, paint)
        // Label endpoints are mapped through the canvas matrix, while drawLine receives the
        // untransformed projected points.
        addLabel(canvasMatrix, start, end, labelText)
    }

    private fun addRotation180ByCenter(matrix: Matrix) {
        matrix.postRotate(180f, PAGE_SIZE.width / 2, PAGE_SIZE.height / 2)
    }

    /**
     * Mirrors horizontally, and updates the x extremes so the translation still lands the box at
     * zero. Example: x in [1, 3] becomes [-3, -1] after scaling by -1. min.x then becomes -3 and
     * max.x becomes -1, and translating by 3 gives [0, 2].
     */
    private fun addSymmetryByX(matrix: Matrix) {
        matrix.postScale(-1f, 1f)

        val temp = min.x
        min.x = -max.x
        max.x = -temp
    }

    /**
     * Same idea as addSymmetryByX, but on both axes, updating the y and z extremes that the ZY
     * plane uses.
     */
    private fun addSymmetryByXY(matrix: Matrix) {
        matrix.postScale(-1f, -1f)
        
        val tempY = min.y
        min.y = -max.y
        max.y = -tempY
        val tempZ = min.z
        min.z = -max.z
        max.z = -tempZ
    }

    /**
     * Example for XZ with x in [0, 2] and z in [0, 1]: the coefficient is 520 and the scaled box
     * is 1040 by 520. So dx = (1240 - 1040) / 2 = 100 and dy = (1754 - 520) / 2 = 617.
     */
    private fun applyCommonTransformations(
        matrix: Matrix,
        minHorizontal: Float,
        minVertical: Float,
        maxHorizontal: Float,
        maxVertical: Float,
        coefficient: Float
    ): Matrix {
        // sets start point of object into zero
        matrix.postTranslate(-minHorizontal,-minVertical)

        // scale
        matrix.postScale(coefficient, coefficient)

        // placed at canvas center
        val dx = (PAGE_SIZE.width - abs(maxHorizontal - minHorizontal) * coefficient) / 2
        val dy = (PAGE_SIZE.height - abs(maxVertical - minVertical) * coefficient) / 2
        matrix.postTranslate(dx,dy)

        return matrix
    }

    /**
     * The points are packed as x, y pairs because mapPoints transforms a flat array in place.
     */
    private fun addLabel(matrix: Matrix, start: Point, end: Point, labelText: String) {
        val mappedPoints =
            floatArrayOf(start.x, start.y, end.x, end.y).also { matrix.mapPoints(it) }
        val mappedStart = Point(mappedPoints[0], mappedPoints[1])
        val mappedEnd = Point(mappedPoints[2], mappedPoints[3])

        segmentData.add(
            SegmentData(labelText, mappedStart, mappedEnd)
        )
    }
}

/*
 * Renders a circular magnifying loupe over a PDF page. A square offscreen bitmap, sized by the
 * glass image's width, receives a zoomed crop of the page around the touch, a crosshair, optional
 * snap-point markers and the glass frame, and is then drawn onto the view canvas. setMagnifyLoc
 * has to run first, because it sets magnifyLocation and offset, and the page source rectangle is
 * derived from both. drawClippedMagnifiedBitmap saves the offscreen canvas with a circular clip
 * and drawSnapPoints restores it, so the two are called as a pair in that order.
 * drawMagnifiedGlassBitmap then adds the frame and draws the loupe above the stored location.
 */
package net.bririvex.nomad.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable

import net.bririvex.nomad.pdfviewer.PdfPage

/**
 * Zoom factor relative to the page's current zoom: the source rectangle spans magnifySize / (scale
 * * MAGNIFY_ZOOM) page units on each side.
 */
private const val MAGNIFY_ZOOM: Int = 2

private const val CROSSHAIR_HALF_LENGTH: Int = 15

class Magnifier(glass: BitmapDrawable, private val magnifyOffset: Int)
{
    /**
     * Snap points in unscaled page units; drawSnapPoints draws the last entry in blue as the
     * current point and all earlier ones in red.
     */
    var magnifySnapPoints = mutableListOf<PointF>()

    private val magnifyGlassImage = glass.bitmap
    /**
     * Only the width is read, so the glass image is treated as square, and its width sizes the
     * loupe bitmap, the clip circle and the destination rectangle.
     */
    private val magnifySize = magnifyGlassImage.width
    private val magnifyHalfSizeFloat = magnifySize / 2f
    private val magnifyingBitmap = Bitmap.createBitmap(magnifySize, magnifySize, Bitmap.Config.ARGB_8888)
    private val magnifyingCanvas = Canvas(magnifyingBitmap)
    private val magnifyDestRect = Rect(0, 0, magnifySize, magnifySize)
    private val magnifySrcRect = Rect()

    private val tempRect = Rect()
    private val snapPointPaint = Paint().apply { style = Paint.Style.STROKE }
    private val crosshairPaint = Paint().apply { color = Color.DKGRAY }
    /**
     * Circle inscribed in the square loupe, so everything drawn while it is the clip comes out
     * round.
     */
    private val clipPath = Path().apply {
        addCircle(
            magnifyHalfSizeFloat,
            magnifyHalfSizeFloat,
            magnifyHalfSizeFloat,
            Path.Direction.CCW
        )
    }

    private val magnifyLocation = PointF()
    private val offset = PointF()

    fun drawClippedMagnifiedBitmap(currentPage: PdfPage, viewMatrix: Matrix)
    {
        populateMagnifySrcRect(currentPage, viewMatrix)

        // Clearing to transparent keeps the area outside the circle see-through when the loupe is
        // drawn onto the view.
        magnifyingBitmap.eraseColor(Color.TRANSPARENT)
        // This save is balanced by the restore at the end of drawSnapPoints, not by anything in
        // this method.
        magnifyingCanvas.save()

        magnifyingCanvas.clipPath(clipPath)
        currentPage.drawMagnifiedBitmap(magnifyingCanvas, magnifySrcRect, magnifyDestRect)

        magnifyingCanvas.drawLine(
            magnifyHalfSizeFloat - CROSSHAIR_HALF_LENGTH,
            magnifyHalfSizeFloat,
            magnifyHalfSizeFloat + CROSSHAIR_HALF_LENGTH,
            magnifyHalfSizeFloat,
            crosshairPaint,
        )
        magnifyingCanvas.drawLine(
            magnifyHalfSizeFloat,
            magnifyHalfSizeFloat - CROSSHAIR_HALF_LENGTH,
            magnifyHalfSizeFloat,
            magnifyHalfSizeFloat + CROSSHAIR_HALF_LENGTH,
            crosshairPaint,
        )
    }

    fun drawMagnifiedGlassBitmap(canvas: Canvas)
    {
        val x = magnifyLocation.x - magnifyHalfSizeFloat
        // The glass is centred horizontally on the stored location, with its bottom edge
        // magnifyOffset pixels above it.
        val y = magnifyLocation.y - magnifySize  - magnifyOffset

        // Drawn over the whole loupe bitmap; once drawSnapPoints has restored the canvas, the
        // frame is no longer cut to the circle.
        magnifyingCanvas.drawBitmap(magnifyGlassImage, magnifyDestRect, magnifyDestRect, null)
        canvas.drawBitmap(magnifyingBitmap, x, y, null)
    }

    fun setMagnifyLoc(x: Float, y: Float, visibleArea: Rect)
    {
        var offsetX = 0f
        var offsetY = 0f

        // With magnifySize 200 and magnifyOffset 20 this is 220. A touch at (100, 100) in an area
        // 1000 high has room below but not above, so the second branch sets offsetY to 240. The
        // location becomes (100, 340) and the glass is drawn from y 120, just under the finger. A
        // touch with y above 220 keeps a zero offset, and the glass sits above it.
        val magnifyRequiredHeight = (magnifyOffset + magnifySize)

        val isYBelowMagnifyHeight = y > magnifyRequiredHeight
        val isYCloseToMaxY = visibleArea.height() - y > magnifyRequiredHeight
        val isXBehindMagnifyWidth = x > magnifyRequiredHeight

        // This case covers too little room both above and below with x at most 220: the loupe
        // shifts right and down by half a glass plus the gap.
        if ((!isYBelowMagnifyHeight && !isYCloseToMaxY) && !isXBehindMagnifyWidth) {
            offsetX = magnifyHalfSizeFloat + magnifyOffset.toFloat()
            offsetY = magnifyHalfSizeFloat + magnifyOffset.toFloat()
        } else if ((isYCloseToMaxY && !isYBelowMagnifyHeight)) {
            offsetY = magnifySize + (magnifyOffset * 2f)
        } else if (isXBehindMagnifyWidth && !isYBelowMagnifyHeight){
            offsetX = -1 * (magnifyHalfSizeFloat + magnifyOffset)
            offsetY = magnifyHalfSizeFloat + magnifyOffset
        }

        magnifyLocation.set(x + offsetX, y + offsetY)
        offset.set(offsetX, offsetY)

        tempRect.set(magnifyLocation.x.toInt(), magnifyLocation.y.toInt(),
                (magnifyLocation.x + magnifySize).toInt(),
                (magnifyLocation.y + magnifySize).toInt())
    }

    fun magnifyGlassCollision(rect: Rect): Boolean
    {
        // This is the same box that drawMagnifiedGlassBitmap draws into; intersect overwrites
        // tempRect with the overlap and returns whether there is any.
        tempRect.set(magnifyLocation.x.toInt() - magnifySize / 2, magnifyLocation.y.toInt() - magnifyOffset - magnifySize, magnifyLocation.x.toInt() + magnifySize / 2, magnifyLocation.y.toInt() - magnifyOffset)
        return tempRect.intersect(rect)
    }

    fun drawSnapPoints(currentPage: PdfPage)
    {
        val initialScale = currentPage.initialScale
        val pointsCount = magnifySnapPoints.size
        if (pointsCount > 0) for (i in 0 until pointsCount) {
            val point = FloatArray(2).apply {
                this[0] = magnifySnapPoints[i].x * initialScale
                this[1] = magnifySnapPoints[i].y * initialScale
            }
            // Points are scaled by initialScale into the source rectangle's space and made
            // relative to its corner. They are then multiplied by 2 (MAGNIFY_ZOOM's value) and
            // magScale, which places them on loupe pixels.
            val magScale = currentPage.scale / initialScale
            point[0] = (point[0] - magnifySrcRect.left) * 2 * magScale
            point[1] = (point[1] - magnifySrcRect.top) * 2 * magScale

            if (i == magnifySnapPoints.size - 1) {
                snapPointPaint.apply {
                    strokeWidth = 3f
                    color = Color.BLUE
                }
            } else {
                snapPointPaint.apply {
                    strokeWidth = 1f
                    color = Color.RED
                }
            }

            //Scale is factored out at magnifier to draw 7 pixels.
            val mag = 7 * currentPage.scale / initialScale
            magnifyingCanvas.drawRect(
                point[0] - mag,
                point[1] - mag,
                point[0] + mag,
                point[1] + mag,
                snapPointPaint,
            )
        }
        // Runs even when there are no snap points, closing the save made in
        // drawClippedMagnifiedBitmap.
        magnifyingCanvas.restore()
    }

    private fun getInvertedMagGlassCoordinates(
        currentPage: PdfPage,
        viewMatrix: Matrix
    ): FloatArray {
        val initScale: Float = currentPage.initialScale
        val currScale: Float = currentPage.scale / initScale

        val inverseMatrix = Matrix()
        val sCoord = floatArrayOf(
                magnifyLocation.x,
                magnifyLocation.y,
        )
        // Inverting the view transform maps the screen location back into page space.
        viewMatrix.invert(inverseMatrix)
        inverseMatrix.mapPoints(sCoord)

        // Multiplying by initialScale moves the point into the space of the page's source
        // rectangle. Subtracting offset / currScale removes the shift that setMagnifyLoc added, so
        // the crop centres on the touch rather than on the displaced glass.
        sCoord[0] = sCoord[0] * initScale - offset.x / currScale
        sCoord[1] = sCoord[1] * initScale - offset.y / currScale

        return sCoord
    }

    private fun populateMagnifySrcRect(currentPage: PdfPage, viewMatrix: Matrix) {
        val coordinates = getInvertedMagGlassCoordinates(currentPage, viewMatrix)

        val currentScale = currentPage.scale / currentPage.initialScale
        // With magnifySize 200 and currentScale 1 this is 50, so a 100-unit square is drawn into
        // 200 pixels; at currentScale 2 it drops to 25.
        val halfZoomSize = magnifySize / (currentScale * MAGNIFY_ZOOM) / 2

        magnifySrcRect.apply {
            left = (coordinates[0] - halfZoomSize).toInt()
            right = (coordinates[0] + halfZoomSize).toInt()
            top = (coordinates[1] - halfZoomSize).toInt()
            bottom = (coordinates[1] + halfZoomSize).toInt()
        }
    }
}

package net.bririvex.nomad.libgdx

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The redline's curve (ShapePath): its points, with the first and last repeated, make a
 * Catmull-Rom spline that passes through every drawn point and runs smoothly between them.
 */
class CatmullRomSplineTest {

    private val drawn = listOf(Vector2(0f, 0f), Vector2(10f, 10f), Vector2(20f, 0f), Vector2(30f, 10f))

    private fun redline(): CatmullRomSpline<Vector2> {
        val knots = (listOf(drawn.first()) + drawn + listOf(drawn.last())).toTypedArray()
        return CatmullRomSpline<Vector2>().set(knots, false)
    }

    @Test
    fun theCurvePassesThroughEveryDrawnPoint() {
        val spline = redline()
        val spans = drawn.size - 1
        drawn.forEachIndexed { i, point ->
            val at = spline.valueAt(Vector2(), i / spans.toFloat())
            assertEquals(point.x, at.x, 1e-4f)
            assertEquals(point.y, at.y, 1e-4f)
        }
    }

    @Test
    fun betweenPointsTheCurveBendsThroughTheMiddle() {
        // Halfway along the middle span, from (10,10) to (20,0), with neighbours (0,0) and (30,10):
        // 0.5 * (2p1 + (p2-p0)/2 + (2p0-5p1+4p2-p3)/4 + (-p0+3p1-3p2+p3)/8)
        val at = redline().valueAt(Vector2(), 0.5f)
        assertEquals(15f, at.x, 1e-4f)
        assertEquals(5f, at.y, 1e-4f)
        // A straight polyline gives a straight curve of the same length.
        val straight = CatmullRomSpline<Vector2>().set(
            arrayOf(Vector2(0f, 0f), Vector2(0f, 0f), Vector2(50f, 0f), Vector2(100f, 0f), Vector2(100f, 0f)), false)
        assertEquals(0f, straight.valueAt(Vector2(), 0.3f).y, 1e-5f)
        assertEquals(100f, straight.approxLength(200), 0.5f)
        assertEquals(0.25f, straight.locate(Vector2(25f, 3f)), 0.05f)
    }
}

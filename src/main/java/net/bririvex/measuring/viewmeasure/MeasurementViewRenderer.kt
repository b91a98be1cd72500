/*
 * Builds Sceneform nodes for a Measurement under a given parent node. For each shape it creates
 * two dot nodes and one teal segment node per segment, then the shape's area labels. All of them
 * share one ScaleSettings, whose label sizes come from the diameter of the measurement's bounding
 * box.
 */
package net.bririvex.measuring.viewmeasure

import android.content.Context
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.FixedHeightViewSizer
import kotlin.math.max
import net.bririvex.arutils.math.toVector3
import net.bririvex.measuring.MaterialBuilder
import net.bririvex.measuring.components.Measurement
import net.bririvex.measuring.components.distanceTo
import net.bririvex.measuring.components.Segment
import net.bririvex.measuring.components.Shape
import net.bririvex.measuring.nodes.FixedSizeDotNode
import net.bririvex.measuring.nodes.area.FixedSizeAreaLabelsRenderer
import net.bririvex.measuring.nodes.segments.FixedSizeSegmentNode

class MeasurementViewRenderer(
    getScaleCoeff: () -> Float?,
    measurementAabb: Pair<Vector3, Vector3>
) {

    /**
     * Straight-line distance between the two box corners, e.g. (0,0,0) to (3,0,4) gives 5.
     */
    internal val diameterOfMeasurement = diameterOfMeasurement(measurementAabb)

    /**
     * Built on the first render and then reused by every node this renderer creates.
     */
    private val scaleSettings by lazy {
        ScaleSettings(
            labelAutoScale = false,
            getScaleCoeff = getScaleCoeff,
            diameter = diameterOfMeasurement,
            labelViewSizer = getLabelViewSizer(diameterOfMeasurement),
            areaLabelViewSizer = getAreaLabelViewSizer(diameterOfMeasurement)
        )
    }

    fun renderMeasurement(provideContext: () -> Context, measurement: Measurement, parentNode: Node) {
        measurement.shapes.forEach { shape ->
            renderShape(provideContext, shape, parentNode)
        }
    }

    private fun diameterOfMeasurement(measurementAabb: Pair<Vector3, Vector3>) =
        measurementAabb.first.distanceTo(measurementAabb.second)

    /**
     * Example: a diameter of 2 gives a label height of 0.1. A diameter of 0.3 is raised to 0.6,
     * giving 0.03.
     */
    internal fun getLabelViewSizer(diameter: Float) = FixedHeightViewSizer(max(diameter, 0.6f) / 20f)

    /**
     * Twice the segment label height, e.g. 0.2 for a diameter of 2.
     */
    internal fun getAreaLabelViewSizer(diameter: Float) = FixedHeightViewSizer(2 * max(diameter, 0.6f) / 20f)

    private fun renderShape(provideContext: () -> Context, shape: Shape, parentNode: Node) {
        shape.segments.forEach { segment ->
            renderSegment(provideContext, segment, parentNode)
        }
        FixedSizeAreaLabelsRenderer(scaleSettings, provideContext)
            .render(shape, parentNode)
    }

    private fun renderSegment(provideContext: () -> Context, segment: Segment, parentNode: Node) {
        // Each segment creates its own end dots, so a point shared by two segments gets two dot
        // nodes.
        val startDot = FixedSizeDotNode(scaleSettings, segment.start.toVector3(), parentNode)
        val endDot = FixedSizeDotNode(scaleSettings, segment.end.toVector3(), parentNode)
        FixedSizeSegmentNode(scaleSettings, provideContext, startDot, endDot, parentNode)
            .setup(MaterialBuilder.tealMaterial)
    }
}

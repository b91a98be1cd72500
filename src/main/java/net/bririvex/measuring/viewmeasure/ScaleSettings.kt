/*
 * Bundles the scale inputs that MeasurementViewRenderer passes to every dot, segment and
 * area-label node.
 */
package net.bririvex.measuring.viewmeasure

import com.google.ar.sceneform.rendering.FixedHeightViewSizer

data class ScaleSettings(
    val labelAutoScale: Boolean,
    val getScaleCoeff: () -> Float?,
    val diameter: Float,
    val labelViewSizer: FixedHeightViewSizer,
    val areaLabelViewSizer: FixedHeightViewSizer
)

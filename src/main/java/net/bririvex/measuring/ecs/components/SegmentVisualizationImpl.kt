/*
 * Wraps one Sceneform Node as a SegmentVisualization; equality comes from the data class.
 */
package net.bririvex.measuring.ecs.components

import com.google.ar.sceneform.Node

data class SegmentVisualizationImpl(val segmentNode: Node) : SegmentVisualization

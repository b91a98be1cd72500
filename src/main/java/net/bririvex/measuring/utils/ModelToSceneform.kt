/*
 * Extracts the Sceneform Node held by the concrete implementations behind the VertexPoint and
 * SegmentVisualization interfaces. Each accessor throws IllegalArgumentException when the receiver
 * is another implementation or its node is null.
 */
package net.bririvex.measuring.utils

import com.google.ar.sceneform.Node

import net.bririvex.measuring.ecs.components.SegmentVisualization
import net.bririvex.measuring.ecs.components.SegmentVisualizationImpl
import net.bririvex.measuring.ecs.components.VertexPoint
import net.bririvex.measuring.ecs.components.VertexPointImpl

internal fun VertexPoint.toNode(): Node =
    requireNotNull((this as? VertexPointImpl)?.point) {
        "VertexPoint cannot be upcast to VertexPointImpl"
    }

internal fun SegmentVisualization.getNode(): Node =
    requireNotNull((this as? SegmentVisualizationImpl)?.segmentNode) {
        "SegmentVisualization cannot be upcast to SegmentVisualizationImpl"
    }

/*
 * Label text plus segment endpoints already mapped through the canvas matrix by addLabel.
 */
package net.bririvex.nomad.measure.export.pdf

internal data class SegmentData(
    val labelText: String,
    val start: Point,
    val end: Point
)

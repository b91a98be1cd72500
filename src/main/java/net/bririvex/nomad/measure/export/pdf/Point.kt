package net.bririvex.nomad.measure.export.pdf

/**
 * A point on the exported PDF page, in page units.
 */
data class Point(val x: Float, val y: Float)

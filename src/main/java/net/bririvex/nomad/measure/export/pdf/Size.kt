package net.bririvex.nomad.measure.export.pdf

/**
 * The size of the exported PDF page, in page units.
 */
data class Size(val width: Float, val height: Float)

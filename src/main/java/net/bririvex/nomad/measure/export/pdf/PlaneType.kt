/*
 * Projection planes, each named by the two axes that span it.
 */
package net.bririvex.nomad.measure.export.pdf

internal enum class PlaneType {
    ZY, XZ, XY
}

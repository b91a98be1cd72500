/*
 * Two vertex points whose world positions bound a vertical strip.
 */
package net.bririvex.measuring.ar

import net.bririvex.measuring.ecs.components.VertexPoint

data class VerticalPlaneStrip(val start: VertexPoint, val end: VertexPoint)

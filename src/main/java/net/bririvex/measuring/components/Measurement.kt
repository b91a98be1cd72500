/*
 * Serializable named group of shapes with an integer units value that defaults to zero.
 */
package net.bririvex.measuring.components

import kotlinx.serialization.Serializable

@Serializable
data class Measurement(
    val shapes: List<Shape>,
    val name: String,
    val units: Int = 0
)

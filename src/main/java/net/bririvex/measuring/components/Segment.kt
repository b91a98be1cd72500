/*
 * Serializable segment whose constructor takes end before start, with the label defaulting to
 * empty.
 */
package net.bririvex.measuring.components

import kotlinx.serialization.Serializable

@Serializable
data class Segment(
    val end: List<Float>,
    val start: List<Float>,
    val label: String? = ""
)

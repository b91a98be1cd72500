package net.bririvex.measuring.components

import kotlinx.serialization.Serializable

/**
 * Fields missing from the serialized input take these defaults.
 */
@Serializable
data class Shape(
    val segments: List<Segment>,
    val label : String? = "",
    val height: Float = 0f,
    val type: String? = "polyline"
)

/*
 * One tour page: an image resource, a title and a description.
 */
package net.bririvex.nomad.tour

data class TourItem(
    val imageId: Int = 0,
    val title: String,
    val description: String
)

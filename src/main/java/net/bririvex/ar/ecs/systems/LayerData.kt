/*
 * Pairs a layer name with its current visibility; LayersSystem changes visibility in place.
 */
package net.bririvex.ar.ecs.systems

import net.bririvex.ar.utils.Visibility

data class LayerData(val layerName: String, var visibility: Visibility)

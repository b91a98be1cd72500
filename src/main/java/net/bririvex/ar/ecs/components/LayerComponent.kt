/*
 * Attaches a list of layer names, editable in place, to an entity.
 */
package net.bririvex.ar.ecs.components

import net.bririvex.architecture.ecs.Component

data class LayerComponent(val layerName:MutableList<String>):Component

/*
 * Identifies a shape by its objectId; as a data class, equal ids give equal map keys.
 */
package net.bririvex.measuring.ecs.entities

import net.bririvex.architecture.ecs.Entity

data class ShapeEntity(val objectId: Int): Entity

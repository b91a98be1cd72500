/*
 * Identifies a wall by its wallId; equal ids compare equal as data-class keys.
 */
package net.bririvex.measuring.ecs.entities

import net.bririvex.architecture.ecs.Entity

data class WallEntity(val wallId: Int): Entity

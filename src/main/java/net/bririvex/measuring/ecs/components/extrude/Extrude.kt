/*
 * Component pairing an extrusion's Frame with an ordered list of wall entities, each kept
 * alongside its WallData.
 */
package net.bririvex.measuring.ecs.components.extrude

import kotlin.Pair

import net.bririvex.architecture.ecs.Component
import net.bririvex.measuring.ecs.entities.WallEntity
import net.bririvex.measuring.ecs.systems.extrude.WallData

data class Extrude(
    val frame: Frame,
    val walls: List<Pair<WallEntity, WallData>>
) : Component

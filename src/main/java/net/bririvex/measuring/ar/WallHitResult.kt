/*
 * Pairs a possibly missing world position with a wall entity.
 */
package net.bririvex.measuring.ar

import com.google.ar.sceneform.math.Vector3
import net.bririvex.measuring.ecs.entities.WallEntity

data class WallHitResult(val worldPosition: Vector3?, val wallEntity: WallEntity)

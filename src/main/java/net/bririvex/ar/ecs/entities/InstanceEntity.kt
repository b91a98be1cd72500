package net.bririvex.ar.ecs.entities

import net.bririvex.architecture.ecs.Entity

/** Instance entity.*/
data class InstanceEntity(
  val objectId: String,
  val instanceId: Int
): Entity

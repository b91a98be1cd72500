package net.bririvex.ar.ecs.entities

import net.bririvex.architecture.ecs.Entity

/** Object entity.*/
data class ObjectEntity(
  val objectId: String
): Entity

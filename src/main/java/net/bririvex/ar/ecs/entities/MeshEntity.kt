package net.bririvex.ar.ecs.entities

import net.bririvex.architecture.ecs.Entity

/** Mesh entity.*/
data class MeshEntity(
  val objectId: String,
  val meshIndex: Int
): Entity

package net.bririvex.ar.ecs.components.decoration

import net.bririvex.architecture.ecs.Component

/** Current and default decorations data.*/
data class DecorationComponent(
  val currentDecorationData: DecorationData,
  val defaultDecorationData: DecorationData,
  val previousDecorationData: DecorationData? = null
): Component

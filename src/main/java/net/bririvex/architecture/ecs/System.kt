package net.bririvex.architecture.ecs

/**
 * An [System] is meant to be responsible for conditionally involking a side-effect on any call of
 * [System.onEntityChanged].
 */
interface System {
  /** Called when this system became active */
  fun activate()
  /** Called when this system became inactive */
  fun deactivate()
  /** Called when any [Component] of [Entity] has been changed */
  fun onEntityChanged(entity: Entity)
}

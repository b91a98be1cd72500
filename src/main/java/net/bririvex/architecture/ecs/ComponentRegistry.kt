package net.bririvex.architecture.ecs

class ComponentRegistry<T: Entity, R: Component> {

  // Systems which are subscribed to this component of any entity.
  val systems = mutableListOf<System>()

  // Values of the managed component of any [Entity].
  val components = mutableMapOf<T, R>()

  fun subscribe(system: System) {
    systems.add(system)
  }
  fun unsubscribe(system: System) {
    systems.remove(system)
  }
  fun unsubscribeAll() {
    systems.clear()
  }
  fun clear() {
    systems.clear()
    components.clear()
  }

  fun entities() = components.keys

  operator fun get(entity: T) = components[entity]
  operator fun set(entity: T, component: R) {
    components[entity] = component
    // Systems are notified after the map is updated, so they read the new value. Every set
    // notifies them, even if the value is unchanged.
    systems.forEach { it.onEntityChanged(entity) }
  }
}

package net.bririvex.architecture.ecs

/**
 * A Component describes a certain property of an [Entity]. The value of a component of an entity
 * can be changed by side-effects triggered by a [System]. However, side-effects which change
 * the state of any component also trigger [System.onEntityChanged] events hence we can't update
 * the value of multiple components of a single entity directly; we must use asynchronous side
 * effect handling instead.
 */
interface Component {}

package net.bririvex.architecture.ecs

/**
 * An [Entity] is an identifier or some sort of primary-key to identify an entity in a specific
 * domain of the application.
 */
interface Entity {}

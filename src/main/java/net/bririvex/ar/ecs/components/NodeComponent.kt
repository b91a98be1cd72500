/*
 * Attaches one ModelNode to an entity as its ECS component.
 */
package net.bririvex.ar.ecs.components

import net.bririvex.ar.nodes.ModelNode
import net.bririvex.architecture.ecs.Component

data class NodeComponent(val node:ModelNode):Component

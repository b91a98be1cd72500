/*
 * Creates five insertion-ordered maps keyed by shape or wall entity and passes them to the two
 * systems it exposes; only vertexPointsRegistry is given to both.
 */
package net.bririvex.measuring.ecs

import java.util.LinkedHashMap

import net.bririvex.measuring.ar.VerticalPlaneStrip
import net.bririvex.measuring.components.Shape
import net.bririvex.measuring.ecs.components.VertexPoint
import net.bririvex.measuring.ecs.components.extrude.Extrude
import net.bririvex.measuring.ecs.entities.ShapeEntity
import net.bririvex.measuring.ecs.entities.WallEntity
import net.bririvex.measuring.ecs.systems.ShapesSystem
import net.bririvex.measuring.ecs.systems.extrude.ExtrudeSystem
import net.bririvex.measuring.ecs.systems.extrude.WallData

class SystemsCoordinator {

    /**
     * LinkedHashMap keeps entries in the order entities were added.
     */
    private val shapesRegistry = LinkedHashMap<ShapeEntity, Shape>()
    private val vertexPointsRegistry = LinkedHashMap<ShapeEntity, List<VertexPoint>>()
    private val extrudesRegistry = LinkedHashMap<ShapeEntity, Extrude>()
    private val planeStripsRegistry = LinkedHashMap<WallEntity, VerticalPlaneStrip>()
    private val wallsRegistry = LinkedHashMap<WallEntity, WallData>()

    /**
     * Initializers run in declaration order, so the registries must stay above both systems or
     * these constructors would receive null.
     */
    val shapesSystem = ShapesSystem(
        shapesRegistry, vertexPointsRegistry
    )

    val extrudeSystem = ExtrudeSystem(
        vertexPointsRegistry,
        extrudesRegistry,
        planeStripsRegistry,
        wallsRegistry
    )

}

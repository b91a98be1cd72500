package net.bririvex.measuring.ecs.systems

import com.google.ar.core.Plane
import net.bririvex.arutils.math.toList
import net.bririvex.measuring.components.Segment
import net.bririvex.measuring.components.Shape
import net.bririvex.measuring.ecs.components.SegmentVisualization
import net.bririvex.measuring.ecs.components.VertexPoint
import net.bririvex.measuring.ecs.entities.ShapeEntity

/**
 * Keeps the finished shapes and the shape currently being created.
 *
 * 1. Placing a new point
 * 2. Undo last point
 * 3. Finishing the current shape
 * 4. Continuing the last finished shape
 *
 * When placing a new point, the current shape gets the new point
 * and a new SegmentVisualization corresponding to the new segment.
 */
class ShapesSystem(
    private val shapes: MutableMap<ShapeEntity, Shape>,
    private val vertexPoints: MutableMap<ShapeEntity, List<VertexPoint>>
) {
    private val shapePlanes = mutableMapOf<ShapeEntity, Plane>()
    private val segmentVisualizations = mutableMapOf<ShapeEntity, List<SegmentVisualization>>()

    private val currentVertexPoints = mutableListOf<VertexPoint>()
    private val currentShapeSegmentVisualizations = mutableListOf<SegmentVisualization>()

    fun getCurrentShapeVertexPoints() = currentVertexPoints

    fun addPoint(vertexPoint: VertexPoint) {
        currentVertexPoints.add(vertexPoint)
    }

    fun addSegmentVisualization(segmentVisualization: SegmentVisualization) {
        currentShapeSegmentVisualizations.add(segmentVisualization)
    }

    fun finishShape(plane: Plane, type: String = "polyline"): Pair<ShapeEntity, Shape> {
        // Create the model using the current vertex points
        val shape = createShapeFromPointNodes(type)
        // Ids are size + 1. With shapes 1..3 the next is 4, and after continueLastShape removes 3
        // the next finish reuses 3.
        val entity = ShapeEntity(shapes.size + 1)
        shapes[entity] = shape
        // Copied before the clear below, so the stored list keeps its points.
        vertexPoints[entity] = currentVertexPoints.toList()
        segmentVisualizations[entity] = currentShapeSegmentVisualizations.toList()
        currentVertexPoints.clear()
        currentShapeSegmentVisualizations.clear()
        shapePlanes[entity] = plane
        return entity to shape
    }

    fun getShapesList(): List<Shape> {
        // Sorting by objectId returns shapes in the order they were finished.
        return shapes.asSequence()
            .sortedBy { entry -> entry.key.objectId }
            .map { entry -> entry.value }
            .toList()
    }

    fun removeLastPoint() {
        // Throws IndexOutOfBoundsException when there are no current points.
        currentVertexPoints.removeAt(currentVertexPoints.size - 1)
    }

    fun removeLastSegmentVisualization() {
        currentShapeSegmentVisualizations.removeAt(currentShapeSegmentVisualizations.size - 1)
    }

    fun continueLastShape(): Plane? {
        val entity = getLastShapeEntity() ?: return null

        // The plane stays in shapePlanes, so the same plane is returned and reused on the next
        // finish.
        shapes.remove(entity)
        restoreLastShapeVertexPoints(entity)
        restoreLastShapeSegments(entity)
        return shapePlanes[entity]
    }

    fun getLastShapeEntity(): ShapeEntity? {
        return shapes.maxByOrNull { (key) -> key.objectId }?.key
    }

    /**
     * The current shape can be:
     * - empty: no current points and no finished shapes
     * - single point: only one point has been added
     * - single segment: only two points are present
     * - polyline: more than two points
     * - finished: no current points, but there are finished shapes
     */
    fun getCurrentShapeState(): CurrentShapeState {
        return when (currentVertexPoints.size) {
            0 -> {
                if (shapes.isNotEmpty()) {
                    CurrentShapeState.FINISHED_SHAPE
                } else {
                    CurrentShapeState.EMPTY_SHAPE
                }
            }
            1 -> CurrentShapeState.SINGLE_POINT
            2 -> CurrentShapeState.SINGLE_SEGMENT
            else -> CurrentShapeState.POLYLINE
        }
    }

    fun hasAnyShapes(): Boolean = shapes.isNotEmpty()

    /**
     * last() throws NoSuchElementException when the list is empty.
     */
    fun getCurrentShapeLastVertexPoint(): VertexPoint {
        return currentVertexPoints.last()
    }

    fun getCurrentShapeLastSegmentVisualization(): SegmentVisualization {
        return currentShapeSegmentVisualizations.last()
    }

    fun getCurrentShapeNumPoints(): Int {
        return currentVertexPoints.size
    }

    fun getLastShapeNumPoints(): Int {
        // Points are segments + 1, so 3 segments give 4. With no shape, -1 + 1 gives 0.
        return (shapes[getLastShapeEntity()]?.segments?.size ?: -1) + 1
    }

    fun getLastShapePoints(): List<VertexPoint> {
        // Throws if no shape has been finished.
        return vertexPoints[getLastShapeEntity()]!!
    }

    fun allShapeEntities(): Set<ShapeEntity> {
        return shapes.keys
    }

    fun setShapesHeight(wallHeight: Float) {
        // Keys are kept and every shape gets the same height.
        val newShapes = shapes.map { (shapeEntity, shape) ->
            shapeEntity to shape.copy(height = wallHeight)
        }
        shapes.clear()
        shapes.putAll(newShapes)
    }

    /**
     * Builds the shape's segments from the current points, taken in reverse order.
     */
    private fun createShapeFromPointNodes(type: String): Shape {
        // Thrown before finishShape stores anything, so the current points stay as they were.
        if (currentVertexPoints.size < 2) {
            throw IllegalStateException("Expected at least two points for creating a shape")
        }
        val positions = currentVertexPoints.reversed()
            .map { vertexPoint ->
                vertexPoint.worldPosition.toList()
            }

        // For points A, B, C the reversed pairs (C,B), (B,A) become Segment(B,C), Segment(A,B).
        // Each segment runs forward, but the list starts with the last segment.
        val segments = positions.zipWithNext()
            .map { (start, end) ->
                Segment(end, start)
            }
        return Shape(segments, type = type)
    }

    private fun restoreLastShapeSegments(lastShapeEntity: ShapeEntity) {
        segmentVisualizations[lastShapeEntity]?.let { currentShapeSegmentVisualizations.addAll(it) }
        segmentVisualizations.remove(lastShapeEntity)
    }

    private fun restoreLastShapeVertexPoints(lastShapeEntity: ShapeEntity) {
        vertexPoints[lastShapeEntity]?.let { currentVertexPoints.addAll(it) }
        vertexPoints.remove(lastShapeEntity)
    }
}

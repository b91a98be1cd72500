/*
 * Builds and maintains extruded walls over a shape's vertex points. Each segment between
 * consecutive points gets a vertical plane strip keyed by a new wall entity. renderExtrudeForShape
 * renders a frame at a height, then renders walls through WallCreator and stores both as the
 * current extrude. Later height changes elevate the frame and request a wall refresh; the
 * refreshed walls arrive on the stream subscribed in subscribeForRefreshWallEvents and replace the
 * extrude's walls. Resizing has an effect only after a successful render enables it, and
 * deselectAllWalls disables it again.
 */
package net.bririvex.measuring.ecs.systems.extrude

import com.google.ar.sceneform.Node
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import net.bririvex.architecture.ecs.Entity
import net.bririvex.arutils.math.copy
import net.bririvex.measuring.MaterialBuilder
import net.bririvex.measuring.ar.VerticalPlaneStrip
import net.bririvex.measuring.ecs.components.VertexPoint
import net.bririvex.measuring.ecs.components.extrude.Extrude
import net.bririvex.measuring.ecs.components.extrude.Frame
import net.bririvex.measuring.ecs.entities.ShapeEntity
import net.bririvex.measuring.ecs.entities.WallEntity
import net.bririvex.measuring.nodes.segments.SegmentNode
import net.bririvex.measuring.remove
import net.bririvex.measuring.utils.toNode

class ExtrudeSystem(
    private val vertexPointsRegistry: MutableMap<ShapeEntity, List<VertexPoint>>,
    private val extrudeRegistry: MutableMap<ShapeEntity, Extrude>,
    private val planeStripsRegistry: MutableMap<WallEntity, VerticalPlaneStrip>,
    private val wallsRegistry: MutableMap<WallEntity, WallData>
) {

    private val wallCreator: WallCreator by lazy { WallCreator() }
    private val frameCreator: FrameCreator by lazy { FrameCreator() }

    /**
     * The single current extrude; at most one is held at a time.
     */
    var extrude: Extrude? = null
        private set
    var refreshWallsEnabled = false
    private var shapeNodes: List<Node>? = null
    var selectedWallEntity: WallEntity? = null

    var refreshWallsDisposable: Disposable? = null
    /**
     * Wall entities for each shape, in segment order, so wall i spans vertex points i and i+1.
     */
    private val wallsForShapes = mutableMapOf<ShapeEntity, List<WallEntity>>()

    fun addVerticalPlaneStripsForShape(shapeEntity: ShapeEntity) {
        // Shapes that already have walls are skipped, so repeated calls create no duplicate strips
        // or ids.
        if (wallsForShapes.get(shapeEntity) != null) return
        val vertexPoints = vertexPointsRegistry.get(shapeEntity) ?: return
        // One strip per consecutive vertex pair, so 4 points give 3 strips.
        val planeStripsFromSegments = vertexPoints.zipWithNext().map {
            VerticalPlaneStrip(start = it.first, end = it.second)
        }
        val planeStripWallEntityPairs = planeStripsFromSegments.associateWallEntitiesToPlaneStrips()
        planeStripWallEntityPairs.populateWallRegistries(shapeEntity)
    }

    fun getVerticalCylindricalSurfaceForShape(shapeEntity: Entity): Map<WallEntity, VerticalPlaneStrip> {
        // Unknown shapes yield an empty map; otherwise only this shape's strips are returned.
        val wallEntities = wallsForShapes.get(shapeEntity) ?: return mapOf()
        return planeStripsRegistry.filterKeys { wallEntities.contains(it) }
    }

    fun renderExtrudeForShape(shapeEntity: ShapeEntity, height: Float, onWallsRendered: () -> Unit) {
        // Throws if the shape has no registered vertex points.
        val vertexPoints = vertexPointsRegistry.get(shapeEntity)!!
        val shapeNodes = vertexPoints.map { it.toNode() }
        // Without prior strips, fresh entities are made for nodes minus one segments; they are not
        // stored in wallsForShapes.
        val wallsForShape = wallsForShapes.get(shapeEntity) ?: populateAndGetWallEntities(shapeNodes.size - 1)
        // Kept so removeExtrude can find the wall children hung under these nodes.
        this.shapeNodes = shapeNodes
        Observable.just(shapeNodes)
            .map { frameCreator.renderFrame(shape = it, height = height) }
            .flatMapSingle { createExtrudeWithWalls(shapeNodes, wallsForShape, it) }
            .subscribe({
                // Set only after the walls exist, so resizeFrameAndWalls does nothing while
                // rendering is still in flight.
                refreshWallsEnabled = true
                this.extrude = it
                wallsRegistry.putAll(it.walls)
                onWallsRendered()
            }, {
                // A failure without a message still gets a default text.
                throw ErrorInCreationOfRenderable(
                    it.message ?: "An error in creation of the wall renderable occurred."
                )
            })
    }

    fun subscribeForRefreshWallEvents() {
        // Disposing first keeps only one listener when this is called repeatedly.
        refreshWallsDisposable?.dispose()
        refreshWallsDisposable = wallCreator.refreshWalls
            .subscribe({ onRefreshWallsEvent(it) }, Throwable::printStackTrace)
    }

    fun hasActiveExtrudes(): Boolean = extrude != null

    fun resizeFrameAndWalls(shapeEntity: ShapeEntity? = null, maxElevation: Float) {
        if (!refreshWallsEnabled) return
        extrude?.let { extrude ->
            extrude.frame.elevate(height = maxElevation)
            // The frame is elevated first so the top points already hold the new height when they
            // are paired into top segments; the refreshed walls come back through
            // onRefreshWallsEvent.
            wallCreator.requestWallsRefresh(
                entityDataPairs = extrude.walls.getWallsWithNewHeight(
                    topSegmentPoints = extrude.frame.topShapePoints.zipWithNext()
                )
            )
        }
    }

    fun deselectAllWalls() {
        // Later resizes are ignored until a new render completes.
        refreshWallsEnabled = false
        extrude?.let { extrude ->
            val exitingWalls = extrude.walls.map {
                val wallEntity = it.first
                // Only the selection flag changes; wall geometry is kept.
                wallEntity to it.second.copy(isSelected = false)
            }
            wallCreator.requestWallsRefresh(entityDataPairs = exitingWalls)
        }
    }

    fun removeExtrude() {
        this.extrude?.let { extrude ->
            extrude.frame.topShapePoints.forEach { it.remove() }
            extrude.frame.verticalSegments.forEach { it.remove() }
            extrude.frame.topShapeSegments.forEach { it.remove() }
            // Walls are removed as children named "wall" of the stored shape nodes rather than
            // through the extrude's wall list.
            shapeNodes?.let { shapeNodes ->
                shapeNodes.flatMap { it.children }
                    .filter { it.name == "wall" }
                    .forEach { it.remove() }
            }
        }
        // Cleared even when there was no extrude.
        this.extrude = null
    }

    fun cleanupLastExtrudeData() {
        // Leaves the extrude and the refresh subscription untouched; removeExtrude handles the
        // scene nodes.
        wallsRegistry.clear()
        planeStripsRegistry.clear()
        wallsForShapes.clear()
        selectedWallEntity = null
    }

    private fun onRefreshWallsEvent(wallDataPairs: List<Pair<WallEntity, WallData>>) {
        // Events that arrive after removeExtrude are dropped.
        extrude?.let {
            this.wallsRegistry.putAll(wallDataPairs)
            // The frame is kept and the walls are replaced entirely by the event's list.
            this.extrude = Extrude(frame = it.frame, walls = wallDataPairs)
        }
    }

    /**
     * zip stops at the shorter list, so surplus walls or segments are dropped.
     */
    private fun List<Pair<WallEntity, WallData>>.getWallsWithNewHeight(topSegmentPoints: List<Pair<Node, Node>>) =
        zip(topSegmentPoints).map { wallEntityWithWallData ->
            val oldWallEntity = wallEntityWithWallData.first.first
            val oldWallData = wallEntityWithWallData.first.second
            // With no selected wall this is false, so each wall is selected only if its wallId
            // matches the selected wall's.
            val isWallSelected = selectedWallEntity?.let { oldWallEntity.wallId == it.wallId } == true
            oldWallEntity to oldWallData.composeNewWallModel(isWallSelected, wallEntityWithWallData.second)
        }

    /**
     * Only the upper corners move; the lower corners stay where they were.
     */
    private fun WallData.composeNewWallModel(isWallSelected: Boolean, newTopSegmentPoints: Pair<Node, Node>): WallData {
        return copy(
            wall = wall.copy(
                startUpCornerNode = newTopSegmentPoints.first,
                endUpCornerNode = newTopSegmentPoints.second
            ), isSelected = isWallSelected
        )
    }

    private fun createExtrudeWithWalls(
        shapeNodes: List<Node>,
        wallEntities: List<WallEntity>,
        frame: Frame
    ): Single<Extrude> {
        // Each rendered wall is paired with an entity by index, and the shorter list decides the
        // count.
        return wallCreator.renderWalls(shapeNodes, frame.topShapePoints).map { walls ->
            Extrude(frame = frame, walls = wallEntities.zip(walls))
        }
    }

    /**
     * When the frame moves up or down we need do change:
     * 1. The positions of both the [Frame.topShapePoints] and the [Frame.verticalSegments]
     * 2. The position of the [Frame.topShapeSegments]
     */
    private fun Frame.elevate(height: Float) {
        // 1
        topShapePoints.forEach { node ->
            val worldPosition = node.worldPosition
            // The height is an absolute world y, not an offset from the current position.
            node.worldPosition = worldPosition.copy(y = height)
        }
        // Segments are realigned only after all points have moved, so none spans an old position.
        alignTopShapeSegmentsWithPoints(this)
        // Each vertical segment's end is reattached to its raised top point.
        topShapePoints.zip(verticalSegments).forEach {
            it.second.setup(material = MaterialBuilder.tealMaterial, newEndNode = it.first)
        }
    }

    private fun alignTopShapeSegmentsWithPoints(frame: Frame) {
        val newTopShapeLabelPoints = frame.topShapePoints.zipWithNext()
        // Segment i is set to span top points i and i+1.
        newTopShapeLabelPoints.zip(frame.topShapeSegments).forEach {
            it.second.setup(material = MaterialBuilder.tealMaterial, newStartNode = it.first.first, newEndNode = it.first.second)
        }
    }

    private fun List<Pair<WallEntity, VerticalPlaneStrip>>.populateWallRegistries(shapeEntity: ShapeEntity) {
        planeStripsRegistry.putAll(this)
        val wallEntities = this.map { it.first }
        wallsForShapes.put(shapeEntity, wallEntities)
    }

    private fun List<VerticalPlaneStrip>.associateWallEntitiesToPlaneStrips(): List<Pair<WallEntity, VerticalPlaneStrip>> {
        // Ids continue past the highest registered id: with a maximum of 4 and 3 strips the ids
        // are 5 to 7; with an empty registry they are 0 to 2.
        val latestWallId = planeStripsRegistry.keys.map { it.wallId }.maxOrNull() ?: -1
        val idsForStrips = (latestWallId + 1)..latestWallId + this.size
        return this.zip(idsForStrips).map { WallEntity(it.second) to it.first }
    }

    private fun populateAndGetWallEntities(numWalls: Int): List<WallEntity> {
        // Ids start at the count of walls already assigned: with 3 existing and 2 new, the ids are
        // 3 and 4.
        val wallsRegistrySize = wallsForShapes.values.flatten().size
        return List(numWalls) { WallEntity(it + wallsRegistrySize) }
    }
}

/*
 * Turns matching bottom and top outline points into four-corner wall meshes and rebuilds them when
 * their selection changes. renderWalls makes one ModelRenderable per consecutive point pair, using
 * the unselected material, and attaches each one to a new child of the first bottom node.
 * requestWallsRefresh pushes entity and data pairs into a subject. refreshWalls rebuilds each
 * wall's mesh with the material for its selection and sets it on the existing node.
 */
package net.bririvex.measuring.ecs.systems.extrude

import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.NodeParent
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.RenderableDefinition
import com.google.ar.sceneform.rendering.RenderableDefinition.Submesh
import com.google.ar.sceneform.rendering.Vertex
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import net.bririvex.measuring.MaterialBuilder
import net.bririvex.measuring.ecs.components.Wall
import net.bririvex.measuring.ecs.entities.WallEntity

/**
 * Indices into buildVertices' order (0 start-up, 1 end-up, 2 start-down, 3 end-down) that form the
 * triangles 0-1-3 and 0-3-2 covering the quad.
 */
private val TRIANGLE_INDICES_TO_TRAVERSE_RECTANGLE =
  listOf(0, 1, 3, 0, 3, 2) // up-right down-left

internal class WallCreator {

  // A PublishSubject drops batches that are pushed before refreshWalls is subscribed. BUFFER
  // queues later batches while downstream is slow.
  private val subject: PublishSubject<List<Pair<WallEntity, WallData>>> = PublishSubject.create()
  val refreshWalls = subject.toFlowable(BackpressureStrategy.BUFFER)
    .flatMapSingle { list ->
      Flowable.fromIterable(list)
        .concatMapSingle { (entity, wallData) ->
          val material = getMaterialForWall(wallData)
          // concatMapSingle rebuilds walls one at a time, so the collected list keeps the order of
          // the batch.
          val vertices = buildVertices(wallData.wall)
          // The new renderable replaces the old one on the same node, so the node's place in the
          // scene is unchanged.
          createWallRenderable(material, vertices).map { wallRenderable ->
            wallData.nodeAttachment.renderable = wallRenderable
            entity to wallData
          }
        }
        .collect({ mutableListOf<Pair<WallEntity, WallData>>() }, { l, pair -> l.add(pair) })
        .map { it.toList() }

    }

  // The bottom and top lists must correspond point by point. An empty bottom list throws at index
  // 0.
  fun renderWalls(bottomShapePoints: List<Node>, topShapePoints: List<Node>): Single<List<WallData>> {
    val thisAnchor = bottomShapePoints[0]
    return composeWallModels(bottomShapePoints, topShapePoints)
      .flatMapSingle { wallModel ->
        createWallRenderable(
          MaterialBuilder.unselectedWallMaterial,
          buildVertices(wallModel)
        )
          .map { wallRenderable -> attachWallNode(wallRenderable, thisAnchor) }
          .map { wallNode -> WallData(wallModel, wallNode) }
      }
      .collect({ mutableListOf<WallData>() }, { list, wall -> list.add(wall) })
      .map { it.toList() }

  }

  fun requestWallsRefresh(entityDataPairs: List<Pair<WallEntity, WallData>>) {
    subject.onNext(entityDataPairs)
  }

  private fun getMaterialForWall(wallData: WallData) =
    when (wallData.isSelected) {
      true -> MaterialBuilder.selectedWallMaterial
      false -> MaterialBuilder.unselectedWallMaterial
    }

  // Single.fromFuture blocks the subscribing thread until Sceneform finishes building the
  // renderable.
  private fun createWallRenderable(
    material: Material,
    vertices: List<Vertex>
  ) = Single.fromFuture(
    buildSubmesh(material)
      .let { submesh -> buildRenderableDefinition(submesh, vertices) }
      .let { buildFuture(it) }
  )


  private fun buildSubmesh(material: Material) = Submesh.builder()
    .setTriangleIndices(TRIANGLE_INDICES_TO_TRAVERSE_RECTANGLE)
    .setMaterial(material)
    .build()


  private fun buildRenderableDefinition(
    submesh: Submesh,
    vertices: List<Vertex>
  ) = RenderableDefinition.builder()
    .setSubmeshes(listOf(submesh))
    .setVertices(vertices)
    .build()


  private fun buildFuture(renderableDefinition: RenderableDefinition) =
    ModelRenderable.builder()
      .setSource(renderableDefinition)
      .build()


  private fun attachWallNode(wallRenderable: ModelRenderable, parent: NodeParent): Node {
    return Node().apply {
      name = "wall"
      setParent(parent)
      renderable = wallRenderable
    }
  }

  // The order must match TRIANGLE_INDICES_TO_TRAVERSE_RECTANGLE. An AnchorNode start-down corner
  // contributes the origin in place of its own local position.
  private fun buildVertices(wall: Wall): List<Vertex> {
    return listOf(
      wall.startUpCornerNode.localPosition,
      wall.endUpCornerNode.localPosition,
      if (wall.startDownCornerNode is AnchorNode) Vector3.zero() else wall.startDownCornerNode.localPosition,
      wall.endDownCornerNode.localPosition
    ).map {
      Vertex.builder()
        .setPosition(it)
        .build()
    }
  }

  private fun composeWallModels(
    bottomFrame: List<Node>,
    topFrame: List<Node>
  ): Observable<Wall> {
    // n bottom points give n-1 walls, with no wall from the last point back to the first. The zip
    // stops at the shorter list of pairs.
    val bottomWallsPairs = bottomFrame.zipWithNext()
    val topWallsPairs = topFrame.zipWithNext()
    return Observable.fromIterable(
      bottomWallsPairs
        .zip(topWallsPairs) { bottom, up ->
          Wall(bottom.first, bottom.second, up.first, up.second)
        }
    )
  }
}

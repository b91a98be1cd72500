/*
 * Turns parsed VGX objects into Sceneform renderables, with an optional flipped variant for each
 * object. It first loads a template material from a bundled model. It then streams each object
 * through vertex and submesh collection, RenderableDefinition building and asynchronous
 * ModelRenderable construction, and gathers the containers into one list. Every submesh reads the
 * stored template material, so that material must be stored before any object is mapped.
 */
package net.bririvex.ar.vgx

import android.content.Context
import android.util.Log

import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.RenderableDefinition
import com.google.ar.sceneform.rendering.Vertex

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import net.bririvex.ar.RenderableContainer
import net.bririvex.ar.utils.math.unaryMinus
import net.bririvex.ar.vgx.data.RenderDefContainer
import net.bririvex.ar.vgx.data.VGXMaterial
import net.bririvex.ar.vgx.data.VGXMesh
import net.bririvex.ar.vgx.data.VGXObject

/**
 * Asset opened by createDummyRenderable; only the material of the loaded model is kept, as the
 * template for submeshes.
 */
private const val SOLID_COLOR_MATERIAL_DUMMY_PATH =
    "materialDummySolidColor.sfb" // Model with dummy material that will be replaced with code.

internal class RenderableCreator(val context: Context) {

    private var solidColoredMaterialTemplate: Material? = null
    private var vgxMaterials: Map<Int, VGXMaterial>? = null

    fun createRenderablesFromVgxObjects(
        vgxObjects: List<VGXObject>,
        vgxMaterials: Map<Int, VGXMaterial>,
    ): Single<List<RenderableContainer>> {
        this.vgxMaterials = vgxMaterials
        // andThen starts the object stream only after the template material is stored.
        // flatMapSingle merges its results, so the list follows the order in which renderables
        // finish, not necessarily the order of vgxObjects. An error in any step fails the whole
        // Single.
        return prepareDefaultMaterial()
            .andThen(Flowable.fromIterable(vgxObjects))
            .map {
                collectRenderableDefinitionInput(it)
            }
            .map {
                collectRenderableDefinitions(it)
            }
            .flatMapSingle {
                buildRenderableFromRenderableDefinition(it)
            }
            .collectInto(mutableListOf<RenderableContainer>()) { list, item ->
                list.add(item)
            }
            .map { it.toList() }

    }

    /**
     * Sets MATERIAL_COLOR on the loaded model's material to Color(0) and keeps that material as
     * the template. ignoreElement then discards the model itself.
     */
    private fun prepareDefaultMaterial(): Completable {
        Log.i("SFS", "prepareDefaultMaterial called on ${Thread.currentThread()}")
        return createDummyRenderable(SOLID_COLOR_MATERIAL_DUMMY_PATH).doOnSuccess { mr ->
            mr.material.let { material ->
                material.setFloat4(MaterialFactory.MATERIAL_COLOR, Color(0))
                solidColoredMaterialTemplate = material
            }
        }.ignoreElement()
    }

    /**
     * Each definition is built through a future subscribed on the main thread. When a flipped
     * definition exists, both builds are zipped into one container; otherwise the container holds
     * only the default renderable.
     */
    private fun buildRenderableFromRenderableDefinition(
        renderDefContainer: RenderDefContainer,
    ): Single<RenderableContainer> {
        val modelRenderableSingle = Single.fromFuture(
            ModelRenderable.builder()
                .setSource(renderDefContainer.renderDef)
                .build(),
            AndroidSchedulers.mainThread(),
        )
        return renderDefContainer.flippedRenderDef?.let {
            val flippedModelRenderableSingle = Single.fromFuture(
                ModelRenderable.builder()
                    .setSource(renderDefContainer.flippedRenderDef)
                    .build(),
                AndroidSchedulers.mainThread(),
            )
            createRenderableContainer(
                modelRenderableSingle,
                flippedModelRenderableSingle,
                renderDefContainer,
            )
        } ?: modelRenderableSingle.map {
            RenderableContainer(
                it,
                renderDefContainer.objectId,
            )
        }
    }

    /**
     * zip waits for both builds and fails if either fails, so this container always carries both
     * renderables.
     */
    private fun createRenderableContainer(
        modelRenderableSingle: Single<ModelRenderable>,
        flippedModelRenderableSingle: Single<ModelRenderable>,
        renderDefContainer: RenderDefContainer,
    ) = Single.zip(
        modelRenderableSingle,
        flippedModelRenderableSingle,
    ) { renderable, flippedRenderable ->
        renderable to flippedRenderable
    }.map { (renderable, flippedRenderable) ->
        RenderableContainer(
            renderable,
            renderDefContainer.objectId,
            flippedRenderable,
        )
    }

    /**
     * Vertices of all meshes are concatenated into one list. Flipped vertices, with negated
     * normals, exist only when the object has flipped instances, and stay null otherwise.
     */
    private fun collectRenderableDefinitionInput(vgxObject: VGXObject): RenderableDefinitionData {
        val submeshData = populateSubmeshes(vgxObject)
        val vertices =
            vgxObject.meshes.map { collectVertices(it, false) }.flatten()
        val flippedVertices =
            vgxObject.takeIf {
                it.hasFlippedInstances
            }
                ?.meshes
                ?.map { collectVerticesWithInvertedNormals(it) }
                ?.flatten()
        return RenderableDefinitionData(
            vertices,
            flippedVertices,
            submeshData,
            vgxObject.objectId,
        )
    }

    /**
     * The builder reads the model from a stream opened on the app assets. subscribeOn(io) keeps
     * the blocking wait on the future off the main thread, and observeOn delivers the model to the
     * main thread.
     */
    private fun createDummyRenderable(path: String): Single<ModelRenderable> {
        return Single.fromFuture(
            ModelRenderable.builder()
                .setSource(context) {
                    context.assets.open(path)
                }
                .build(),
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * normals and uvs are read at each vertex index, so both need at least as many entries as
     * vertices, or indexing throws.
     */
    private fun collectVertices(
        vgxMesh: VGXMesh,
        shouldInvertNormal: Boolean,
    ): List<Vertex> {
        val vertices = mutableListOf<Vertex>()
        vgxMesh.vertices.indices.forEach { index ->
            val normal = vgxMesh.normals[index].let {
                when (shouldInvertNormal) {
                    true -> -it
                    else -> it
                }
            }
            // Example: a source y of 0.25 becomes a V of 0.75.
            val uv = Vertex.UvCoordinate(
                vgxMesh.uvs[index].x,
                1 - vgxMesh.uvs[index].y // V axis is flipped for Sceneform
            )
            vertices.add(
                Vertex.builder()
                    .setPosition(vgxMesh.vertices[index])
                    .setNormal(normal)
                    .setUvCoordinate(uv)
                    .build()
            )
        }
        return vertices
    }

    private fun collectVerticesWithInvertedNormals(vgxMesh: VGXMesh) = collectVertices(vgxMesh, true)

    /**
     * Both lists hold one submesh per mesh, in mesh order. Without flipped instances, the flipped
     * list reuses the same default submesh objects. With them, a new submesh is built, and its
     * winding is reversed only for meshes with padded normals.
     */
    private fun populateSubmeshes(vgxObject: VGXObject): Pair<List<RenderableDefinition.Submesh>, List<RenderableDefinition.Submesh>> {
        val defaultSubmeshes = mutableListOf<RenderableDefinition.Submesh>()
        val flippedSubmeshes = mutableListOf<RenderableDefinition.Submesh>()

        vgxObject.meshes.forEach { mesh ->
            val indices = mesh.indices
            val defaultSubmesh = buildSubmeshFromDefaultMaterial(indices)

            val flippedSubmesh =
                vgxObject.takeIf {
                    it.hasFlippedInstances
                }?.let {
                    val flippedIndices = when (mesh.hasPaddedNormals) {
                        true -> flipIndices(indices)
                        else -> indices
                    }
                    buildSubmeshFromDefaultMaterial(flippedIndices)
                } ?: defaultSubmesh
            defaultSubmeshes.add(defaultSubmesh)
            flippedSubmeshes.add(flippedSubmesh)
        }
        return defaultSubmeshes to flippedSubmeshes
    }

    /**
     * Swaps the last two indices of each triangle, e.g. [0,1,2,3,4,5] becomes [0,2,1,3,5,4]. The
     * length must be a multiple of three, because a shorter last chunk makes it[2] throw.
     */
    private fun flipIndices(indices: List<Int>) =
        indices
            .chunked(3)
            .map {
                listOf(it[0], it[2], it[1])
            }
            .flatten()

    private fun collectRenderableDefinitions(data: RenderableDefinitionData): RenderDefContainer {
        val defaultSubmeshes = data.submeshesLists.first
        val flippedSubmeshes = data.submeshesLists.second
        val renderDefBuilder = RenderableDefinition.builder()
            .setVertices(data.vertices)
            .setSubmeshes(defaultSubmeshes)
            .build()
        // This is null whenever flippedVertices is null, which leads
        // buildRenderableFromRenderableDefinition to build only one renderable.
        val flippedRenderDef = data.flippedVertices?.let { flippedVertices ->
            RenderableDefinition.builder()
                .setVertices(flippedVertices)
                .setSubmeshes(flippedSubmeshes)
                .build()
        }
        return RenderDefContainer(
            data.objectId,
            renderDefBuilder,
            flippedRenderDef,
        )
    }

    /**
     * Reads the shared template material, which prepareDefaultMaterial must already have stored.
     */
    private fun buildSubmeshFromDefaultMaterial(indices: List<Int>): RenderableDefinition.Submesh {
        return RenderableDefinition.Submesh.builder()
            .setTriangleIndices(indices)
            .setMaterial(solidColoredMaterialTemplate)
            .build()
    }
}

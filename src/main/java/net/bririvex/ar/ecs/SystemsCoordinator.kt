/*
 * Keeps six component registries keyed by instance, object or mesh entities, and builds four
 * systems over them. Callers register poses, lights, raw geometry, decorations, nodes and layers
 * per object id. The systems read the results through the registry objects they share with this
 * class. Mirror-symmetry queries use the matrix decomposition saved with each pose. clear empties
 * every registry at once.
 */
package net.bririvex.ar.ecs

import android.net.Uri
import com.google.ar.sceneform.math.Matrix
import com.google.ar.sceneform.rendering.Color
import net.bririvex.ar.ecs.components.LayerComponent
import net.bririvex.ar.ecs.components.LightComponent
import net.bririvex.ar.ecs.components.NodeComponent
import net.bririvex.ar.ecs.components.PoseComponent
import net.bririvex.ar.ecs.components.RawGeometryComponent
import net.bririvex.ar.ecs.components.decoration.ColorData
import net.bririvex.ar.ecs.components.decoration.DecorationComponent
import net.bririvex.ar.ecs.components.decoration.DecorationData
import net.bririvex.ar.ecs.components.decoration.TextureData
import net.bririvex.ar.ecs.entities.InstanceEntity
import net.bririvex.ar.ecs.entities.MeshEntity
import net.bririvex.ar.ecs.entities.ObjectEntity
import net.bririvex.ar.ecs.systems.IlluminationSystem
import net.bririvex.ar.ecs.systems.LayersSystem
import net.bririvex.ar.ecs.systems.PositioningSystem
import net.bririvex.ar.ecs.systems.decoration.DecorationSystem
import net.bririvex.ar.nodes.ModelNode
import net.bririvex.ar.utils.math.Error
import net.bririvex.ar.utils.math.MatrixDecomposition
import net.bririvex.ar.utils.math.decompose
import net.bririvex.ar.utils.math.isMirrorSymmetry
import net.bririvex.ar.vgx.data.VGXLight
import net.bririvex.ar.vgx.data.VGXMesh
import net.bririvex.architecture.ecs.ComponentRegistry

class SystemsCoordinator(fileId: Int) {

    /**
     * Passed to all four systems below, so a node registered once is visible to each of them.
     */
    private val nodesRegistry = ComponentRegistry<InstanceEntity, NodeComponent>()
    private val posesRegistry = ComponentRegistry<InstanceEntity, PoseComponent>()
    private val lightsRegistry = ComponentRegistry<InstanceEntity, LightComponent>()
    private val rawGeometryRegistry = ComponentRegistry<ObjectEntity, RawGeometryComponent>()
    private val decorationRegistry = ComponentRegistry<MeshEntity, DecorationComponent>()
    private val layersRegistry = ComponentRegistry<ObjectEntity, LayerComponent>()

    /**
     * The systems receive these registry objects themselves, so registrations made after
     * construction, or a clear, reach them.
     */
    val positioningSystem = PositioningSystem(
        posesRegistry,
        nodesRegistry
    )

    val illuminationSystem = IlluminationSystem(
        lightsRegistry,
        nodesRegistry,
    )

    val decorationSystem = DecorationSystem(
        fileId,
        decorationRegistry,
        nodesRegistry,
    )

    val layersSystem = LayersSystem(
        nodesRegistry,
        layersRegistry,
        decorationRegistry,
    )

    fun getLightEntities(): Set<InstanceEntity> {
        return lightsRegistry.entities()
    }

    /**
     * Only the pose registry is searched, so an instance with a node or light but no pose is not
     * returned.
     */
    fun getInstanceEntitiesForObject(objectId: String): List<InstanceEntity> {
        return posesRegistry.entities().filter { it.objectId == objectId }
    }

    /**
     * With no transforms, one instance 0 gets the identity transform and a default
     * MatrixDecomposition. Otherwise the list index becomes the instance id, so three transforms
     * give instances 0, 1 and 2.
     */
    fun registerPositions(objectId: String, transforms: List<FloatArray>) {
        if (transforms.isEmpty()) {
            val posesComponent = PoseComponent(PositioningSystem.identityTransform, MatrixDecomposition())
            val entity = InstanceEntity(objectId, 0)
            posesRegistry.set(entity, posesComponent)
        } else {
            for ((index, transform) in transforms.withIndex()) {
                registerPose(transform, objectId, index)
            }
        }
    }

    /**
     * Decompositions that are Error are skipped. The result is true as soon as any remaining
     * instance has mirror-symmetric scale, and false for an object with no instances.
     */
    fun isMirrorSymmetryPresentForObject(objectId: String): Boolean {
        val decs = getInstanceEntitiesForObject(objectId)
            .map { posesRegistry[it]?.decomposition }
            .filterNot { it is Error }
            .map { it as MatrixDecomposition }
        if (decs.isEmpty()) {
            return false
        }
        return decs.any { d -> d.scale.isMirrorSymmetry() }
    }

    /**
     * Returns false when the instance has no pose or its decomposition is not a
     * MatrixDecomposition.
     */
    fun isInstanceFlipped(instanceEntity: InstanceEntity): Boolean {
        val decomposition = posesRegistry[instanceEntity]?.decomposition
        if (decomposition is MatrixDecomposition) {
            return decomposition.scale.isMirrorSymmetry()
        }
        return false
    }

    fun registerRawGeometry(objectId: String, meshes: List<VGXMesh>) {
        rawGeometryRegistry.set(ObjectEntity(objectId), RawGeometryComponent(meshes))
    }

    /**
     * Each light's list index is used as its instance id. Light 0 of an object therefore shares
     * its InstanceEntity key with pose instance 0.
     */
    fun registerLights(objectId: String, lights: List<VGXLight>) {
        if (lights.isNotEmpty()) {
            for ((index, light) in lights.withIndex()) {
                val lightsComponent = LightComponent(light)
                val entity = InstanceEntity(objectId, index)
                lightsRegistry.set(entity, lightsComponent)
            }
        }
    }

    /**
     * Because textureUri follows parameters with defaults, a caller who leaves out the wrap flags
     * must pass it by name.
     */
    fun registerDefaultTexture(objectId: String, meshIndex: Int, wrapModeS: Boolean = true, wrapModeT: Boolean = true, textureUri: Uri, color: Color = Color()) {
        val textureData = TextureData(textureUri, wrapModeS, wrapModeT, false, color, null, null)
        setDecorationDataToComponent(objectId, meshIndex, textureData)
    }

    fun registerColor(objectId: String, meshIndex: Int, color: Color) {
        val colorData = ColorData(color)
        setDecorationDataToComponent(objectId, meshIndex, colorData)
    }

    fun registerNode(objectId: String, instanceId: Int, node: ModelNode) {
        val nodeComponent = NodeComponent(node)
        val entity = InstanceEntity(objectId, instanceId)
        nodesRegistry.set(entity, nodeComponent)
    }

    /**
     * Adds to an existing list, so one object can carry several layer names. Repeated names are
     * added again.
     */
    fun registerLayer(objectId: String, layerName: String) {
        val layersComponent = layersRegistry[ObjectEntity(objectId)]
        if (layersComponent != null) {
            layersComponent.layerName.add(layerName)
        } else {
            layersRegistry.set(ObjectEntity(objectId), LayerComponent(mutableListOf(layerName)))
        }
    }

    fun clear() {
        nodesRegistry.clear()
        posesRegistry.clear()
        lightsRegistry.clear()
        rawGeometryRegistry.clear()
        decorationRegistry.clear()
        layersRegistry.clear()
    }

    /**
     * The same data object fills both arguments of DecorationComponent, keyed by the object id and
     * mesh index pair.
     */
    private fun setDecorationDataToComponent(objectId: String, meshIndex: Int, decorationData: DecorationData) {
        val component = DecorationComponent(decorationData, decorationData)
        val entity = MeshEntity(objectId, meshIndex)
        decorationRegistry.set(entity, component)
    }

    /**
     * The raw transform is stored even when decomposition yields Error, which is why the flip
     * queries above check the decomposition type.
     */
    private fun registerPose(transform: FloatArray, objectId: String, instanceId: Int) {
        val decomposition = Matrix(transform).decompose()
        val posesComponent = PoseComponent(transform, decomposition)
        val entity = InstanceEntity(objectId, instanceId)
        posesRegistry.set(entity, posesComponent)
    }
}

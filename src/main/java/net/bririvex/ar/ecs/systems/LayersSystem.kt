/*
 * Tracks the visibility of named layers and applies it to the scene by enabling nodes and
 * replacing mesh decoration components. Objects join layers through the name lists in
 * LayerComponent. Each setter marks the layer's LayerData, finds the object ids in that layer, and
 * updates every node and decoration entity that shares those ids. The layer list is built lazily
 * on the first read of layers. That read must happen before any setter, or the state change is not
 * recorded.
 */
package net.bririvex.ar.ecs.systems

import com.google.ar.sceneform.rendering.Color
import net.bririvex.ar.ecs.components.LayerComponent
import net.bririvex.ar.ecs.components.NodeComponent
import net.bririvex.ar.ecs.components.decoration.ColorData
import net.bririvex.ar.ecs.components.decoration.DecorationComponent
import net.bririvex.ar.ecs.entities.InstanceEntity
import net.bririvex.ar.ecs.entities.MeshEntity
import net.bririvex.ar.ecs.entities.ObjectEntity
import net.bririvex.ar.utils.Visibility
import net.bririvex.architecture.ecs.ComponentRegistry
import net.bririvex.architecture.ecs.Entity
import net.bririvex.architecture.ecs.System

class LayersSystem(
    private val nodesRegistry: ComponentRegistry<InstanceEntity, NodeComponent>,
    private val layersRegistry: ComponentRegistry<ObjectEntity, LayerComponent>,
    private val decorationRegistry: ComponentRegistry<MeshEntity, DecorationComponent>
) : System {

    private val layersVisibility = ArrayList<LayerData>()
    /**
     * Decoration applied when a layer is grayed: white with 0.8 alpha.
     */
    private val greyLayerData =
        ColorData(Color(1f, 1f, 1f, 0.8f))

    /**
     * The lifecycle hooks do nothing; all work happens when a layer setter is called.
     */
    override fun activate() {
    }

    override fun deactivate() {
    }

    override fun onEntityChanged(entity: Entity) {
    }

    val layers: List<LayerData>
        get() {
            // Built once, by the first read that finds any layers, so later registry changes are
            // not picked up. Each component can list several names, and distinct keeps first-seen
            // order: lists [A, B] and [B, C] give A, B, C, all VISIBLE.
            if (layersVisibility.isEmpty()) {
                val layersSet = ArrayList<String>()

                layersRegistry.components.values.forEach {
                    layersSet.addAll(it.layerName)
                }

                layersSet.distinct().forEach { layerName ->
                    layersVisibility.add(LayerData(layerName, Visibility.VISIBLE))
                }
            }
            return layersVisibility
        }

    /**
     * Only disables nodes and leaves decoration components as they are; setLayerVisible rebuilds
     * them later.
     */
    fun setLayerInvisible(layerName: String) {
        changeLayerVisibility(layerName, Visibility.INVISIBLE)

        val objectsId = getObjectIdsInLayer(layerName)

        nodesRegistry.components
            .filter { objectsId.contains(it.key.objectId) }
            .map { it.value.node }
            .forEach { it.isEnabled = false }
    }

    fun setLayerVisible(layerName: String) {
        changeLayerVisibility(layerName, Visibility.VISIBLE)

        // Rebuilds each mesh's decoration with its default data in first position, passing the
        // default and current data as the other two arguments.
        setNewDecorationComponentForLayer(layerName) { decoration ->
            DecorationComponent(
                decoration.defaultDecorationData,
                decoration.defaultDecorationData,
                decoration.currentDecorationData
            )
        }


        nodesRegistry.components
            .filter { getObjectIdsInLayer(layerName).contains(it.key.objectId) }
            .map { it.value.node }
            .forEach { it.isEnabled = true }
    }

    fun setLayerGray(layerName: String) {
        changeLayerVisibility(layerName, Visibility.GRAY)

        // Works like setLayerVisible but puts greyLayerData first. Nodes are re-enabled in case
        // the layer was invisible before.
        setNewDecorationComponentForLayer(layerName) { decoration ->
            DecorationComponent(
                greyLayerData,
                decoration.defaultDecorationData,
                decoration.currentDecorationData
            )
        }

        val objectsId = getObjectIdsInLayer(layerName)
        nodesRegistry.components
            .filter { objectsId.contains(it.key.objectId) }
            .map { it.value.node }
            .forEach { it.isEnabled = true }
    }

    private fun setNewDecorationComponentForLayer(
        layerName: String,
        newComponentProvider: (DecorationComponent) -> DecorationComponent
    ) {
        // Collects every mesh entity whose objectId matches an object in the layer; objectId is
        // the link between ObjectEntity and MeshEntity.
        val entitiesFromObject = ArrayList<MeshEntity>()
        getObjectIdsInLayer(layerName).forEach { objectId ->
            entitiesFromObject.addAll(decorationRegistry.components.keys.filter {
                it.objectId == objectId
            })
        }

        entitiesFromObject.forEach { entity ->
            decorationRegistry.get(entity)?.let {
                decorationRegistry.set(
                    entity,
                    newComponentProvider(it)
                )
            }
        }
    }

    /**
     * Membership is a contains test on each component's name list, so an object in several layers
     * is returned for each of them.
     */
    private fun getObjectIdsInLayer(layerName: String): List<String> {
        return layersRegistry.components
            .filterValues { it.layerName.contains(layerName) }
            .map { it.key.objectId }
    }

    /**
     * Only updates entries already in layersVisibility. If layers has never been read, the state
     * change is dropped while the nodes still change.
     */
    private fun changeLayerVisibility(layerName: String, visibility: Visibility) {
        layersVisibility
            .filter { it.layerName == layerName }
            .forEach { it.visibility = visibility }
    }
}

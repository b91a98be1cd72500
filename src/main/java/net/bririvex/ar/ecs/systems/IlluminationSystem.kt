/*
 * Builds a visible sphere node for each registered light and keeps a named list of the lights so
 * they can be switched on and off. createLights asks for an opaque material asynchronously. When
 * the material is ready, it builds and places a ModelNode and stores it in the node registry.
 * Names are stored straight away, so lightsNames and lightsData are filled before the nodes exist.
 * switchLight resolves a name to its entity and updates the light component and the matching
 * LightData.
 */
package net.bririvex.ar.ecs.systems

import android.content.Context
import com.google.ar.sceneform.NodeParent
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Light
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ShapeFactory
import net.bririvex.ar.ecs.components.LightComponent
import net.bririvex.ar.ecs.components.NodeComponent
import net.bririvex.ar.ecs.entities.InstanceEntity
import net.bririvex.ar.nodes.ModelNode
import net.bririvex.architecture.ecs.ComponentRegistry

class IlluminationSystem(
    private val lightsRegistry: ComponentRegistry<InstanceEntity, LightComponent>,
    private val nodesRegistry: ComponentRegistry<InstanceEntity, NodeComponent>
) {

    /**
     * Maps display name to entity. Each name ends with the map size at insertion, so names stay
     * unique across repeated createLights calls.
     */
    private val lightsNames: MutableMap<String, InstanceEntity> = mutableMapOf()
    /**
     * One entry per light, in registry order, with the same names as lightsNames.
     */
    val lightsData = mutableListOf<LightData>()

    fun createLights(context: Context, parentNode: NodeParent) {

        // Material creation completes later, so the node setup inside thenAccept runs after
        // addLightName for the same light.
        lightsRegistry.components.forEach { entity, light ->

            MaterialFactory.makeOpaqueWithColor(context, Color(0))
                .thenAccept {
                    ModelNode().run {
                        // setSphere must run first, because the positioning step reads node.light
                        // to tell directional lights apart.
                        setSphere(this, it, light, parentNode)
                        setProperPositionAndMinHeight(this, light)
                        addToNodesRegistry(this, entity)
                    }
                }
            addLightName(entity, light)
        }
    }

    /**
     * An unknown name leaves both the light component and lightsData unchanged.
     */
    fun switchLight(on: Boolean, lightName: String) {
        val lightEntity = lightsNames[lightName]
        if (lightEntity != null) {
            lightsRegistry.get(lightEntity)?.light?.switchLight(on)
        }

        val lightFound = lightsData.find { it.name == lightName }
        lightFound?.let { it.on = on }
    }

    private fun setProperPositionAndMinHeight(
        node: ModelNode,
        lightComponent: LightComponent
    ) {
        // Directional lights keep the node's default position and rotation, and only their min
        // height is recorded.
        if (node.light?.type != Light.Type.DIRECTIONAL) {
            // The stored position is converted to floats and rotated by
            // PositioningSystem.vwAxisRotationCompensation before it becomes the local position.
            lightComponent.light.position.let { position ->
                node.localPosition = Vector3(
                    position[0].toFloat(),
                    position[1].toFloat(),
                    position[2].toFloat()
                ).let {
                    Quaternion.rotateVector(PositioningSystem.vwAxisRotationCompensation, it)
                }
            }

            // Turns the node so that its local +Y axis points along spotDirection.
            lightComponent.light.spotDirection.let { direction ->
                node.localRotation = Quaternion.rotationBetweenVectors(
                    Vector3(0f, 1f, 0f),
                    Vector3(direction[0], direction[1], direction[2])
                )
            }
        }

        // Read after positioning, so for positional lights this is the rotated y value.
        node.minHeight = node.localPosition.y
    }

    private fun setSphere(
        node: ModelNode,
        material: Material,
        lightComponent: LightComponent,
        parentNode: NodeParent
    ) {
        // Sphere of radius 20 centred on the node's own origin.
        node.renderable = ShapeFactory.makeSphere(
            20f,
            Vector3(0.0f, 0.0f, 0.0f), material
        )

        val sceneformLight = lightComponent.light.buildSceneformLightFromVGXLight()
        node.light = sceneformLight
        node.renderable?.isShadowCaster = true
        node.renderable?.isShadowReceiver = true
        node.setParent(parentNode)
    }

    private fun addToNodesRegistry(
        node: ModelNode,
        entity: InstanceEntity
    ) {
        node.let { node ->
            NodeComponent(node).run {
                nodesRegistry.set(entity, this)
            }
        }
    }

    private fun addLightName(entity: InstanceEntity, light: LightComponent) {
        // Example: two lights both named Spot become "Spot 0" and "Spot 1", because the map has
        // grown by one in between.
        val lightName = "${light.light.getNameOfLight()} ${lightsNames.size}"
        lightsData.add(LightData(lightName, light.light.isActive))
        lightsNames[lightName] = entity
    }

    /**
     * on starts from the light's isActive flag and is then kept in step by switchLight.
     */
    data class LightData(val name: String, var on: Boolean)
}

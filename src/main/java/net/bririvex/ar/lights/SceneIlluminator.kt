/*
 * Drives scene lighting by switching between the Sun and a custom light node, and turns seek-bar
 * progress into intensity and color temperature. setupCustomLight builds the node asynchronously,
 * once a material is ready. Until then lightNode is null and light changes are dropped. The sun
 * and the node are kept opposite: switchSun records the node's wanted state so that the activation
 * listener can apply it when the node attaches.
 */
package net.bririvex.ar.lights

import android.content.Context
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.Sun
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ShapeFactory
import net.bririvex.ar.nodes.LightNode
import net.bririvex.ar.nodes.OnActivatedListener

/**
 * Change light settings of a scene
 */
class SceneIlluminator(val sun: Sun) :
    Illuminator {

    private var lightNode: Node? = null
    /**
     * Wanted enabled state of the light node; it starts false, so the node comes up disabled
     * unless switchSun(false) ran first.
     */
    private var lightNodeEnabled = false
    /**
     * Kept here because illuminationData reports color temperature from this field, not from the
     * light.
     */
    private var colorTemperature = DEFAULT_LIGHT_COLOR_TEMPERATURE

    /**
     * Create and attach light node to given [scene]
     */
    fun setupCustomLight(scene: Scene, withContextDo: ((Context) -> Unit) -> Unit) {
        // withContextDo is given a block that needs a Context; the sphere is built only when the
        // material future completes, which can be after this method returns.
        withContextCreateMaterial(withContextDo) { material ->
            val sphere = ShapeFactory.makeSphere(0.1f, Vector3(0f, 0f, 0f), material)
            lightNode = LightNode(sphere).apply {
                addLifecycleListener(createOnActivatedListener())
                setParent(scene)
            }
        }
    }

    override fun changeLightIntensity(intensityProgress: Int) {
        val newIntensity = progressToIntensity(intensityProgress)
        lightNode?.light?.setIntensity(newIntensity)
    }

    override fun changeLightColorTemperature(colorTemperatureProgress: Int) {
        colorTemperature = progressToColorTemperature(colorTemperatureProgress)
        lightNode?.light?.setColorTemperature(colorTemperature)
    }

    override fun switchSun(on: Boolean) {
        lightNodeEnabled = !on
        sun.isEnabled = on
        lightNode?.isEnabled = !on
    }

    override val illuminationData: IlluminationData
        get() {
            // Falls back to all defaults while the node or its light is absent; intensity is read
            // from the light itself.
            return lightNode?.light?.let {
                IlluminationData(it.intensity, colorTemperature, sun.isEnabled)
            } ?: IlluminationData()
        }

    private fun createOnActivatedListener(): OnActivatedListener {
        return object : OnActivatedListener {
            override fun onActivated(node: Node?) {
                // Applies the latest switchSun choice whenever the node activates.
                node?.isEnabled = lightNodeEnabled
            }
        }
    }

    private fun withContextCreateMaterial(
        withContextDo: ((Context) -> Unit) -> Unit,
        materialConsumer: ((Material) -> Unit)
    ) {
        val color = Color(0x5500FF00)
        withContextDo { context ->
            MaterialFactory.makeTransparentWithColor(context, color)
                .thenAccept(materialConsumer)
        }
    }

}

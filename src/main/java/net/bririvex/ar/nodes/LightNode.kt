/*
 * Builds a disabled node holding a shadow-casting directional light aimed downward at a slant.
 */
package net.bririvex.ar.nodes

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Light
import com.google.ar.sceneform.rendering.Renderable

class LightNode(shapeRenderable: Renderable): Node() {

    private val defaultLightDirection = Vector3(0f, 0f, -1f)

    init {

        light = Light.builder(Light.Type.DIRECTIONAL)
            .setIntensity(2500f)
            .setShadowCastingEnabled(true)
            .setColorTemperature(1000f)
            .build()

        isEnabled = false

        // Turns the default -z light direction toward a mostly downward vector with small negative
        // x and z parts.
        localRotation = Quaternion.rotationBetweenVectors(
            defaultLightDirection,
            Vector3(-0.3f, -1.0f, -0.3f)
        )
    }
}

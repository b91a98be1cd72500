/*
 * Wraps a Sceneform PlaneRenderer, passing its enabled flag straight through. On the first
 * renderPlane call only, it gives the plane material a grid texture and a radius of 1000.
 */
package net.bririvex.measuring.ar

import android.content.Context
import com.google.ar.sceneform.rendering.PlaneRenderer
import net.bririvex.measuring.MaterialBuilder

class CustomPlaneRenderer(private val planeRenderer: PlaneRenderer) {
    private var firstFrame = true

    var isEnabled : Boolean
        get() = planeRenderer.isEnabled
        set(value) { planeRenderer.isEnabled = value }

    fun renderPlane(context: Context) {
        if (firstFrame) {
            updatePlaneRenderer(context)
            // The flag is cleared at once, before either future completes, so later frames never
            // queue a second material update.
            firstFrame = false
        }
    }

    private fun updatePlaneRenderer(context: Context) {
        planeRenderer.material.thenAcceptBoth(MaterialBuilder.buildGridTexture(context)) { material, texture ->
            material.setTexture("texture", texture)
            material.setFloat("radius", 1000f)
        }
    }
}

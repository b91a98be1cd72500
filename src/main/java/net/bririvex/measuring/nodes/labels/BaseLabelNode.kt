/*
 * Wraps a ViewRenderable in a node that is attached to the given parent during construction, and
 * lets subclasses turn it toward the camera or change its text.
 */
package net.bririvex.measuring.nodes.labels

import android.widget.TextView

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ViewRenderable

open class BaseLabelNode(renderable: ViewRenderable, parent: Node) : Node() {

    init {
        setup(renderable, parent)
    }

    fun updateLabelRotation() {
        worldRotation = scene?.camera?.worldRotation
    }

    /**
     * Does nothing unless the renderable is a ViewRenderable whose view is a TextView.
     */
    fun updateLabelText(labelText: String) {
        (renderable as? ViewRenderable)?.view?.let { view ->
            (view as? TextView)?.text = labelText
        }
    }

    private fun setup(renderable: ViewRenderable, parent: Node) {
        this.renderable = renderable
        localRotation = Quaternion.lookRotation(
            Vector3.up(),
            Vector3.left()
        )
        setParent(parent)
    }
}

/*
 * Base for a segment node drawn between two endpoint nodes and attached to its parent on
 * construction. setup swaps in any new endpoints, rebuilds the cylinder through the subclass, and
 * places it midway, pointing from start to end. Subclasses add a label whose text is the endpoint
 * distance in the unit chosen in UnitSettings.
 */
package net.bririvex.measuring.nodes.segments

import android.content.Context
import android.widget.TextView

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.NodeParent
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.ViewRenderable

import net.bririvex.arutils.math.difference
import net.bririvex.arutils.math.minus
import net.bririvex.arutils.math.plus
import net.bririvex.measuring.disableShadows
import net.bririvex.measuring.nodes.labels.BaseLabelNode
import net.bririvex.measuring.unitsettings.UnitSettings
import net.bririvex.measuring.unitsettings.distanceToStringTransform

abstract class SegmentNode<T : BaseLabelNode>(
    startNode: Node,
    endNode: Node,
    private val parentNode: NodeParent,
    protected val provideContext: (() -> Context)?
) :
    Node() {

    protected var isMoving = false
    private var startNode: Node = startNode
    private var endNode: Node = endNode
    abstract var labelNode: T?

    init {
        setParent(parentNode)
    }

    open fun setup(
        material: Material,
        newStartNode: Node? = startNode,
        newEndNode: Node? = endNode,
        isMoving: Boolean = false
    ) {
        // Null arguments keep the current endpoints, so calling setup(material) alone rebuilds the
        // cylinder for endpoints that have moved. It also resets isMoving to false.
        newStartNode?.let { startNode = it }
        newEndNode?.let { endNode = it }
        this.isMoving = isMoving
        isEnabled = true
        renderable = createCylinderRenderable(material).apply { disableShadows() }
        localPosition = (start + end).scaled(0.5f)
        // The cylinder's axis is local up, so rotating up onto end minus start lays it along the
        // segment. For example, start (0,0,0) and end (0,0,2) give position (0,0,1).
        localRotation = Quaternion.rotationBetweenVectors(Vector3.up(), (end - start))
    }

    abstract fun createCylinderRenderable(material: Material): ModelRenderable

    abstract fun setupLabelNode(provideContext: () -> Context)

    abstract fun addLabelNodeRenderable(labelBackgroundId: Int, context: Context)

    protected fun setupText(renderable: ViewRenderable) {
        calculateLengthInSelectedUnit().also {
            (renderable.view as TextView).text = it
        }
    }

    protected fun calculateLengthInSelectedUnit() =
        start.difference(end).let {
            distanceToStringTransform(it, UnitSettings.unit)
        }

    /**
     * When the parent is a Node, the endpoints are expressed in the parent's space to match
     * localPosition. Otherwise world positions are used.
     */
    protected val start: Vector3
        get() =
            if (parentNode is Node) parentNode.worldToLocalPoint(startNode.worldPosition)
            else startNode.worldPosition

    protected val end: Vector3
        get() =
            if (parentNode is Node) parentNode.worldToLocalPoint(endNode.worldPosition)
            else endNode.worldPosition
}

/*
 * Copies an instance's decomposed pose onto its scene node. positionInstance looks up the node and
 * pose components that are registered for the instance. It returns when either one is absent,
 * throws when the decomposition is an Error, and otherwise hands the decomposition to
 * setSpatialProperties. That method copies scale as it is. It turns both translation and
 * orientation by one fixed -90° X-axis quaternion, so the pose's axes line up with the scene's
 * axes.
 */
package net.bririvex.ar.ecs.systems

import android.util.Log
import com.google.ar.sceneform.math.Matrix
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import net.bririvex.ar.ecs.components.NodeComponent
import net.bririvex.ar.ecs.components.PoseComponent
import net.bririvex.ar.ecs.entities.InstanceEntity
import net.bririvex.ar.nodes.ModelNode
import net.bririvex.ar.utils.math.Error
import net.bririvex.ar.utils.math.MatrixDecomposition
import net.bririvex.ar.utils.math.Vector4
import net.bririvex.ar.utils.math.prettyPrintable
import net.bririvex.architecture.ecs.ComponentRegistry
import net.bririvex.architecture.ecs.Entity
import net.bririvex.architecture.ecs.System

class PositioningSystem(
    private val posesRegistry: ComponentRegistry<InstanceEntity, PoseComponent>,
    private val nodesRegistry: ComponentRegistry<InstanceEntity, NodeComponent>
) : System {

    companion object {
        /**
         * A 4x4 identity matrix stored as 16 floats.
         */
        val identityTransform = floatArrayOf(
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
        )

        // Rotation of -90 degrees around the X axis applied to Bririvex coordinates.
        val vwAxisRotationCompensation = Quaternion(
                Vector3(1f, 0f, 0f),
                -90f
        ).normalized()
    }

    /**
     * The method returns without changing anything until the instance has both a node component
     * and a pose component.
     */
    fun positionInstance(instanceEntity: InstanceEntity) {
        val nodeComponent = nodesRegistry.get(instanceEntity)
        val poseComponent = posesRegistry.get(instanceEntity)
        if (nodeComponent == null || poseComponent == null) {
            return
        }
        val node = nodeComponent.node
        // The decomposition is bound once here. Any result that is not an Error is cast to
        // MatrixDecomposition, so any other result type throws ClassCastException.
        when (val decomposition = poseComponent.decomposition) {
            is Error -> {
                // The raw transform is printed beside the failure message so the matrix that could
                // not be decomposed can be seen.
                throw RuntimeException("Decomposition failed: " + decomposition.message + ",matrix: " + Matrix(poseComponent.rawTransform).prettyPrintable())
            }
            else -> setSpatialProperties(node, decomposition as MatrixDecomposition)
        }
    }

    // Returns true if any unexpected component is present.
    private fun areUnexpectedComponentsPresent(spatialProperties: MatrixDecomposition): Boolean {
        val skew = spatialProperties.skew
        val perspective = spatialProperties.perspective
        val logString = ("Decomposition is successful. Rotation: " + spatialProperties.orientation + ", perspective: " + perspective +
                ", " + " scale" + spatialProperties.scale + ", skew: " + skew + ", translation: " + spatialProperties.translation)
        // A decomposition counts as expected only when skew is (0, 0, 0) and perspective is (0, 0,
        // 0, 1). A matrix built only from translation, rotation and scale gives exactly those
        // values. The same summary is logged as info in that case and as a warning in every other
        // case.
        if (Vector3.equals(skew, Vector3(0f, 0f, 0f)) && perspective == Vector4(0f, 0f, 0f, 1f)) {
            Log.i("SFS", logString)
            return false
        }
        Log.w("SFS", logString)
        return true
    }

    private fun setSpatialProperties(modelNode: ModelNode, spatialProperties: MatrixDecomposition) {
        // Scale is left unrotated because it acts along the node's own axes.
        modelNode.localScale = spatialProperties.scale

        // Translation gets the same axis rotation as the orientation, so Bririvex +Z maps to
        // +Y: (0, 0, 1) becomes (0, 1, 0).
        modelNode.localPosition = Quaternion.rotateVector(vwAxisRotationCompensation, spatialProperties.translation)
        // The compensation sits on the left, so the pose's own rotation is applied first and the
        // axis change after it. For example, an identity orientation gives exactly the -90° X
        // rotation.
        modelNode.localRotation = Quaternion.multiply(vwAxisRotationCompensation, spatialProperties.orientation)
    }

    override fun activate() {
        TODO("not implemented")
    }

    override fun onEntityChanged(entity: Entity) {
        TODO("not implemented")
    }

    override fun deactivate() {
        TODO("not implemented")
    }

}

/*
 * Fits a Sceneform camera to an axis-aligned box with an orthographic projection and leaves it
 * above the box looking down. setup registers a per-frame update listener that recomputes the
 * extents from the box and the current view size. The listener keeps applying the projection until
 * the camera's matrix matches it or 60 frames pass. It then raises the camera, stores the position
 * and extents, and removes itself. Until that happens both stored values are null, so reset only
 * sets the look direction.
 */
package net.bririvex.measuring.viewer3d

import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.math.Matrix
import com.google.ar.sceneform.math.Vector3
import kotlin.math.max
import net.bririvex.arutils.camera.ViewVolumeExtents
import net.bririvex.arutils.camera.composeOrthographicProjectionMatrix
import net.bririvex.arutils.camera.setOrthographicProjection
import net.bririvex.arutils.math.minus
import net.bririvex.arutils.math.plus
import net.bririvex.arutils.math.transposed

class OrthographicCameraControl(private val scene: Scene) {

    /**
     * Written only when the update listener finishes. While null, reset leaves the projection as
     * it is.
     */
    var orthographicExtents: ViewVolumeExtents? = null
    /**
     * Copied from the camera after it has been raised. reset moves the camera back to this
     * position.
     */
    var cameraPosition: Vector3? = null

    // Creates a listener which sets the orthographic projection on the Sceneform camera every frame until the
    // camera's projection matrix matches it, for at most 60 frames. After that, the camera is moved above the
    // objectAabb looking down, its position and the extents are stored for reset(), and the listener removes itself.
    private fun trySetOrthographicProjectionFor60Frames(objectAabb: Pair<Vector3, Vector3>): Scene.OnUpdateListener {
        // Captured by the listener lambda and counts the frames on which the projection was
        // applied.
        var framesCount = 0
        // Declared lateinit so the lambda can pass itself to onProjectionSetOrFailed for removal.
        lateinit var onUpdateListener: Scene.OnUpdateListener

        onUpdateListener = Scene.OnUpdateListener {
            // Recomputed each frame, so the extents follow the view's current width-to-height
            // ratio.
            val newOrthographicExtent = getFitToObjectExtents(objectAabb)
            // Both limits end the loop: a matching matrix, or 60 frames of attempts without a
            // match.
            if (framesCount < 60 && !isProjectionSet(newOrthographicExtent)) {
                scene.camera.setOrthographicProjection(newOrthographicExtent)
                ++framesCount
            } else {
                onProjectionSetOrFailed(objectAabb, newOrthographicExtent, onUpdateListener)
            }
        }
        return onUpdateListener
    }

    private fun onProjectionSetOrFailed(
        objectAabb: Pair<Vector3, Vector3>,
        newOrthographicExtent: ViewVolumeExtents,
        onUpdateListener: Scene.OnUpdateListener
    ) {
        val distanceFromObject = getObjectRadius(objectAabb) + EPSILON
        with(scene) {
            // The offset is added to the camera's current position, not to the box centre. Because
            // the listener removes itself right after, this runs once per setup call.
            camera.localPosition = camera.localPosition + Vector3(0f, distanceFromObject, 0f)
            camera.setLookDirection(Vector3.down())
        }
        cameraPosition = Vector3(scene.camera.localPosition)
        orthographicExtents = newOrthographicExtent
        scene.removeOnUpdateListener(onUpdateListener)
    }

    private fun isProjectionSet(newOrthographicExtent: ViewVolumeExtents): Boolean {
        val previousProjection = scene.camera.projectionMatrix
        // The composed matrix is transposed before Matrix.equals compares it with the camera's
        // projectionMatrix.
        return Matrix.equals(previousProjection, composeOrthographicProjectionMatrix(newOrthographicExtent).transposed())
    }

    /**
     * Restores the state captured by the listener. Calling it before that listener finishes only
     * points the camera down.
     */
    fun reset() {
        cameraPosition?.let { scene.camera.localPosition = it }
        scene.camera.setLookDirection(Vector3.down())
        orthographicExtents?.let { scene.camera.setOrthographicProjection(it) }
    }

    /**
     * Each call adds another listener, and each listener raises the camera again when it finishes.
     */
    fun setup(objectAabb: Pair<Vector3, Vector3>) {
        scene.addOnUpdateListener(trySetOrthographicProjectionFor60Frames(objectAabb))
    }

    /**
     * Example: x from -1 to 3 and z from 0 to 2 give half-spans of 2 and 1, so the width is 2 +
     * 0.1 = 2.1. With an aspect ratio of 0.5, bottom and top are -4.2 and 4.2. The far plane is 30
     * unless twice the camera distance exceeds it. The y span is not used for the width.
     */
    private fun getFitToObjectExtents(objectAabb: Pair<Vector3, Vector3>) : ViewVolumeExtents {
        val screenAspectRatio = getScreenAspectRatio()

        val distanceFromObject = getObjectRadius(objectAabb) + EPSILON
        val orthographicWidth = max(
            ((objectAabb.second.z - objectAabb.first.z) / 2f),
            ((objectAabb.second.x - objectAabb.first.x) / 2f)
        ) + EPSILON
        val orthographicFar = max(FAR_DEFAULT_VALUE, 2 * distanceFromObject)
        return ViewVolumeExtents(
            l = -orthographicWidth, r = orthographicWidth,
            b = -orthographicWidth / screenAspectRatio, t = orthographicWidth / screenAspectRatio,
            n = NEAR_DEFAULT_VALUE, f = orthographicFar)
    }

    /**
     * Integer width is divided by float height, so the result is fractional.
     */
    private fun getScreenAspectRatio() = scene.view.run { width / height.toFloat() }

    // Half the length of the objectAABB diagonal, i.e. the radius of the sphere enclosing the objectAABB.
    private fun getObjectRadius(objectAabb: Pair<Vector3, Vector3>) = (objectAabb.first-objectAabb.second).scaled(0.5f).length()

    companion object {
        const val VIEW_MARGIN_FACTOR = 0.1f
        // Margin added both to the camera distance and to the orthographic half-width.
        const val EPSILON = 0.1f
        const val FAR_DEFAULT_VALUE = 30f
        const val NEAR_DEFAULT_VALUE = 0.01f
    }
}

/*
 * Picks where the next shape point goes by hit-testing the screen center against the current
 * ARCore frame. While the store is in one of the four matched states, any allowed plane hit is
 * returned on the Right. Otherwise, only a hit on the working plane counts. If there is none, the
 * camera's forward ray is intersected with a horizontal plane at the working plane's height, and
 * the result is returned on the Left as a virtual hit. The screen size, frame and plane are read
 * from the provider lambdas on every call.
 */
package net.bririvex.measuring.ar

import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3

import net.bririvex.architecture.mvi.Store
import net.bririvex.arutils.collision.isPlaneHit
import net.bririvex.arutils.math.rotation
import net.bririvex.arutils.math.getTranslationVector
import net.bririvex.measuring.Either
import net.bririvex.measuring.ar.base.BaseViewState
import net.bririvex.measuring.ar.room.RoomViewState
import net.bririvex.measuring.utils.PlaneMode
import net.bririvex.measuring.utils.isInAllowedPlaneMode

class PlaneHitTester(
	private val store: Store,
	private val provideScreenSize: () -> Pair<Int, Int>,
	private val provideCurrentFrame: () -> Frame,
	private val providePlane: () -> Plane?
) {

	/**
	 * Filters which trackables may be hit; it must be assigned before hitTest runs, or the
	 * lateinit access throws.
	 */
	lateinit var planeMode: PlaneMode

	fun hitTest(): Either<VirtualHitResult, HitResult?> {
		// The store state is read once, and it alone decides between a free plane hit and a hit
		// tied to the working plane.
		return when (val state = store.getState()) {
			is BaseViewState.NoShape, is BaseViewState.SeekingPlane, is BaseViewState.FinishedShape, is RoomViewState.InteractiveHeightInput -> {
				Either.Right(getCenterPlaneHitResult())
			}

			else -> hitTestCurrentPlane()
		}
	}

	private fun hitTestCurrentPlane(): Either<VirtualHitResult, HitResult?> {
		val currentPlaneHitResult = getCurrentPlaneHitResult()
		return if (currentPlaneHitResult != null) {
			Either.Right(currentPlaneHitResult)
		} else {
			return virtualPlaneHitTest()
		}
	}

	private fun virtualPlaneHitTest(): Either.Left<VirtualHitResult> {
		// A virtual hit needs a working plane, so reaching this path with none is treated as an
		// illegal state rather than returning an empty result.
		val plane = providePlane() ?: throw IllegalStateException(
			"Working plane was null in virtualPlaneHitTest()"
		)
		val planeCenterPose = plane.centerPose
		// Only the height of the plane's center is kept, so the virtual plane is infinite and
		// horizontal regardless of the detected plane's extent or tilt.
		val planeHeight = planeCenterPose.getTranslationVector().y
		val cameraPose = provideCurrentFrame().camera.pose
		val cameraPoint = cameraPose.getTranslationVector()
		val cameraDirection = Quaternion.rotateVector(cameraPose.rotation, Vector3.forward())
		val virtualHitPosition = intersectPlaneWithCameraRay(
			planeHeight, cameraPoint, cameraDirection
		)
		return Either.Left(VirtualHitResult(virtualHitPosition))
	}

	// Intersects the camera ray with the horizontal plane at planeHeight; null if the plane is behind the camera.
	private fun intersectPlaneWithCameraRay(
		planeHeight: Float, cameraPoint: Vector3, cameraDirection: Vector3
	): Vector3? {
		// Example: with the camera at y 1.5, the plane at y 0 and a ray direction y of -0.5,
		// length is 3 and the point is the camera position plus three times the direction. Looking
		// upward at a plane below gives a negative length and null.
		return (planeHeight - cameraPoint.y).div(cameraDirection.y).let { length ->
			if (length > 0f) Vector3(
				cameraPoint.x + cameraDirection.x * length,
				cameraPoint.y + cameraDirection.y * length,
				cameraPoint.z + cameraDirection.z * length
			)
			else null
		}
	}

	private fun getCenterPlaneHitResult(): HitResult? {
		// ARCore returns hits ordered by distance, so find yields the nearest allowed plane hit.
		return getScreenCenterHitResult().find { hitResult ->
			hitResult.trackable.isInAllowedPlaneMode(planeMode) && hitResult.isPlaneHit
		}
	}

	private fun getCurrentPlaneHitResult(): HitResult? {
		return getScreenCenterHitResult().find { hitResult ->
			hitResult.trackable.isInAllowedPlaneMode(planeMode) && hitResult.trackable == providePlane()
		}
	}

	private fun getScreenCenterHitResult(): MutableList<HitResult> {
		val screenSize = provideScreenSize()
		// Example: a 1080 by 1920 screen is tested at (540, 960).
		return provideCurrentFrame().hitTest(
			screenSize.first.div(2f), screenSize.second.div(2f)
		)
	}
}

/*
 * AR fragment base that builds a view model on each start, loads materials and forwards every
 * Sceneform frame update to the view model. The frame listener is added in onStart and removed in
 * onStop. It also brightens the scene's sunlight and hides the plane discovery hint on resume.
 * Subclasses provide createViewModel and can bundle the scene objects with
 * createArPlatformContainer.
 */
package net.bririvex.measuring.ar.base.ui

import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Light
import com.google.ar.sceneform.ux.ArFragment

import net.bririvex.measuring.MaterialBuilder
import net.bririvex.measuring.ar.base.presenter.ArPlatformObjects
import net.bririvex.measuring.ar.base.presenter.MeasureViewModel

abstract class MeasureFragment : ArFragment() {

    abstract fun createViewModel(): MeasureViewModel

    /**
     * Unset until onStart runs; reading it earlier throws.
     */
    lateinit var viewModel: MeasureViewModel
    /**
     * Cleared by the activity's onRestart.
     */
    var shouldInitializeViewModel = true

    /**
     * Held in a field so the same instance can be removed in onStop.
     */
    private val sceneUpdateListener = Scene.OnUpdateListener { onSceneUpdate() }

    override fun onStart() {
        super.onStart()

        // Called on every start, so after a restart a new instance replaces the previous one.
        viewModel = createViewModel()
        MaterialBuilder.initializeAllMaterials(requireContext())
        arSceneView.scene.addOnUpdateListener(sceneUpdateListener)

        increaseSunlightIntensity()
    }

    override fun onStop() {
        super.onStop()
        arSceneView.scene.removeOnUpdateListener(sceneUpdateListener)
    }

    override fun onResume() {
        super.onResume()

        // Hide plane discovery view.
        planeDiscoveryController.hide()
    }

    protected fun createArPlatformContainer(): ArPlatformObjects {
        return ArPlatformObjects(
                arSceneView.scene,
                transformationSystem,
                arSceneView.planeRenderer)
    }

    private fun increaseSunlightIntensity() {
        val color = Color(android.graphics.Color.WHITE)

        val sunlight = arSceneView.scene.sunlight
        sunlight?.let {
            // White directional light at intensity 2500 without shadows; nothing changes if the
            // scene has no sunlight node.
            sunlight.light = Light.builder(Light.Type.DIRECTIONAL)
                    .setIntensity(2500f)
                    .setColor(color)
                    .setShadowCastingEnabled(false)
                    .build()
        }
    }

    private fun onSceneUpdate() {
        // Notify the view model on every scene frame update.
        viewModel.onSceneUpdated(requireContext())
    }
}

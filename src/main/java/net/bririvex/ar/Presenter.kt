/*
 * Presenter contract that joins lighting, custom data, node long-press, lights data, layers and
 * screen capture roles with calls for scene setup and teardown.
 */
package net.bririvex.ar

import android.content.Context
import net.bririvex.ar.ecs.SystemsCoordinator
import net.bririvex.ar.lights.Illuminator
import net.bririvex.ar.lights.parsedlights.OnLightsDataLoadedListener
import net.bririvex.ar.menu.TabsContract
import net.bririvex.ar.nodes.VwTransformableNode
import net.bririvex.ar.screencapture.ScreenCaptureContract
import net.bririvex.ar.vgx.OnCustomDataReadListener

/**
 * It also extends OnCustomDataReadListener, OnNodeLongPressListener and
 * OnLightsDataLoadedListener, so one presenter can fill those three slots of
 * OrchestratorCallbacks.
 */
interface Presenter: Illuminator, OnCustomDataReadListener, VwTransformableNode.OnNodeLongPressListener,
                        OnLightsDataLoadedListener, TabsContract.LayersContract.Presenter, ScreenCaptureContract.Presenter {
    /**
     * Available once setupScene has built the scene orchestrator.
     */
    val systemsCoordinator: SystemsCoordinator

    fun setupScene(originalModelPath: String, context: Context)
    fun setView(view: View)
    fun cleanup()
    fun setupMenuDetails()
    fun setupOnDetectedPlaneListener()
}

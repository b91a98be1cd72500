/*
 * Defines what the presenter needs from the AR screen: the AR fragment plus menu, lights, plane
 * toast and selection display. Through its parent interfaces, the view also serves as the
 * listeners passed to the orchestrator.
 */
package net.bririvex.ar

import net.bririvex.ar.ecs.systems.IlluminationSystem
import net.bririvex.ar.lights.parsedlights.OnSwitchLightListener
import net.bririvex.ar.nodes.ModelNode
import net.bririvex.ar.screencapture.ScreenCaptureContract
import net.bririvex.ar.vgx.OnVgxFileLoadingListener

interface View : ScaleChangedListener, ModelPlacedListener, OnVgxFileLoadingListener,
    OnTooManyObjectsListener, ScreenCaptureContract.View {
    fun provideVwFragment(): VwArFragment
    fun addLightsToFragment(lightsData: MutableList<IlluminationSystem.LightData>, switchLightListener: OnSwitchLightListener)
    fun setupMenu(classes: ArrayList<String>)
    fun onDetectedPlaneShowToast()
    fun setSelectionMode(selectionModeEnabled: Boolean, node: ModelNode)
}

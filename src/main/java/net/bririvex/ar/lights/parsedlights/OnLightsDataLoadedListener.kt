package net.bririvex.ar.lights.parsedlights

import net.bririvex.ar.ecs.systems.IlluminationSystem

/**
 * Like AddLightsListener, it hands on the lights and the switch listener.
 */
interface OnLightsDataLoadedListener {

    fun onLightsDataLoaded(lightsData: MutableList<IlluminationSystem.LightData>, switchLightListener: OnSwitchLightListener)
}

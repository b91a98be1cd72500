package net.bririvex.ar.lights.parsedlights

import net.bririvex.ar.ecs.systems.IlluminationSystem

/**
 * Unlike AddLightsListener, the switch listener here may be null.
 */
interface OnLightsDataLoadedListener {

    fun onLightsDataLoaded(lightsData: MutableList<IlluminationSystem.LightData>, switchLightListener: OnSwitchLightListener?)
}

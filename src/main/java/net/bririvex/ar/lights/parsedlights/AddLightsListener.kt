/*
 * Hands a light list and its switch listener to the lights list.
 */
package net.bririvex.ar.lights.parsedlights

import net.bririvex.ar.ecs.systems.IlluminationSystem

interface AddLightsListener {

    fun addLightsToLightsFragment(lightsData: MutableList<IlluminationSystem.LightData>, switchLightListener: OnSwitchLightListener)
}

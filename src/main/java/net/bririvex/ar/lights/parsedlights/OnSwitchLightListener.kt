/*
 * Callback carrying a light's new on state and its name.
 */
package net.bririvex.ar.lights.parsedlights

interface OnSwitchLightListener {

    fun onSwitchLight(on: Boolean, lightName: String)
}

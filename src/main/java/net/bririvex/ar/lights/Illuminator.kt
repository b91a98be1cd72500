/*
 * Contract for reading current light state and applying sun toggles and raw seek-bar progress to
 * the lighting.
 */
package net.bririvex.ar.lights

interface Illuminator {

    val illuminationData: IlluminationData

    fun switchSun(on: Boolean)

    fun changeLightIntensity(intensityProgress: Int)

    fun changeLightColorTemperature(colorTemperatureProgress: Int)

}

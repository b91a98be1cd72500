/*
 * Immutable snapshot of light intensity, color temperature and sun state, defaulting to the two
 * constants with the sun on.
 */
package net.bririvex.ar.lights

const val DEFAULT_LIGHT_INTENSITY = 2500F
const val DEFAULT_LIGHT_COLOR_TEMPERATURE = 1000F

data class IlluminationData(
    val lightIntensity: Float = DEFAULT_LIGHT_INTENSITY,
    val colorTemperature: Float = DEFAULT_LIGHT_COLOR_TEMPERATURE,
    val sunEnabled: Boolean = true
)

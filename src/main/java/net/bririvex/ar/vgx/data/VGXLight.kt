/*
 * Describes a light whose type and attenuation are string codes, and turns it into a Sceneform
 * Light. buildSceneformLightFromVGXLight maps the type, derives a falloff radius from the
 * attenuation mode and the position, and sets the color, shadows and cone angles. It then keeps
 * the built light so that switchLight can later set its intensity to HIGH_INTENSITY or
 * LOW_INTENSITY. The nested Builder gathers the same fields and passes them to the constructor.
 */
package net.bririvex.ar.vgx.data

import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Light
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class VGXLight(
    val lightType: String = "",
    val isActive: Boolean = false,
    val castShadows: Boolean = false,
    val color: FloatArray = FloatArray(4),
    val spotCutoffs: FloatArray = FloatArray(2),
    val spotDirection: FloatArray = FloatArray(3),
    val position: DoubleArray = DoubleArray(4),
    val attenuation: String = "",
    val transforms: FloatArray = FloatArray(16)
) {
    /**
     * Set only by buildSceneformLightFromVGXLight, so switchLight leaves everything unchanged
     * until a build has happened.
     */
    private var resultLight: Light? = null

    /**
     * Sets intensity on the last built light rather than creating a new one, so repeated calls
     * toggle the same scene light.
     */
    fun switchLight(on: Boolean) {
        if (on) {
            resultLight?.intensity = HIGH_INTENSITY
        } else {
            resultLight?.intensity = LOW_INTENSITY
        }
    }

    fun buildSceneformLightFromVGXLight(): Light {

        val resultLightType = getCorrespondingLightType(lightType)
        val falloffRadius = calculateFalloffRadius(attenuation, position)
        val lightColor = Color(color[0], color[1], color[2], color[3])

        // Cone angles use min and max, so the two spotCutoffs may arrive in either order; values
        // (40, 20) give inner 20 and outer 40.
        val light = Light.builder(resultLightType)
                .setColor(lightColor)
                .setFalloffRadius(falloffRadius)
                .setShadowCastingEnabled(castShadows)
                .setInnerConeAngle(min(spotCutoffs[0], spotCutoffs[1]))
                .setOuterConeAngle(max(spotCutoffs[0], spotCutoffs[1]))
                .build()
        resultLight = light

        // Intensity is set after the builder finishes, through the same path switchLight uses, so
        // an inactive light starts at LOW_INTENSITY.
        switchLight(isActive)

        return light
    }

    fun getNameOfLight() : String {
        return getCorrespondingLightType(lightType).name
    }

    /**
     * Unknown codes fall back to POINT, so an empty or misspelled type still yields a usable
     * light.
     */
    private fun getCorrespondingLightType(light: String) : Light.Type {
        return when(light) {
            DIRECTION -> Light.Type.DIRECTIONAL
            POINT -> Light.Type.POINT
            NUM_TYPE -> Light.Type.POINT
            SPOT -> Light.Type.SPOTLIGHT
            // Sceneform gets no ambient type from this mapping, so ambient lights become point
            // lights.
            AMBIENT -> Light.Type.POINT
            else -> Light.Type.POINT
        }
    }

    /**
     * An attenuation string outside the three modes keeps the factor at 1, giving a radius of 10.
     * With position (3, 4, 0), distance is 5: LINEAR gives 1/5 × 10 = 2, QUADRATIC gives 1/25 × 10
     * = 0.4, and NONE gives 10.
     */
    private fun calculateFalloffRadius(attenuation: String, pos: DoubleArray) : Float {

        var resultingAttenuation = 1.0f
        val scaleFactor = 10.0f
        // Only the first three position components enter the distance; the fourth is ignored.
        val distance = sqrt(pos[0] * pos[0] + pos[1] * pos[1] + pos[2] * pos[2])

        when (attenuation) {
            QUADRATIC -> {
                val k = 0.0f
                val l = 0.0f
                val q = 1.0f
                resultingAttenuation = calculateAttenuation(k, l, q, distance).toFloat()
            }
            NONE -> {
                val k = 1.0f
                val l = 0.0f
                val q = 0.0f
                resultingAttenuation = calculateAttenuation(k, l, q, distance).toFloat()
            }
            LINEAR -> {
                val k = 0.0f
                val l = 1.0f
                val q = 0.0f
                resultingAttenuation = calculateAttenuation(k, l, q, distance).toFloat()
            }
        }

        return resultingAttenuation * scaleFactor
    }

    // Inverse of the constant, linear and quadratic distance terms
    private fun calculateAttenuation(k: Float, l: Float, q: Float, distance: Double) : Double {

        // Each mode sets exactly one of k, l or q to 1, so the denominator is 1, the distance, or
        // the distance squared.
        val resultingAttenuationDenominator = k + l * distance + q * distance * distance
        return 1 / resultingAttenuationDenominator
    }

    /**
     * Setters store the given arrays as they are, without copying them.
     */
    class Builder {
        private var lightType: String = ""
        private var isActive: Boolean = false
        private var castShadows: Boolean = false
        private var color: FloatArray = FloatArray(4)
        private var spotCutoffs: FloatArray = FloatArray(2)
        private var spotDirection: FloatArray = FloatArray(3)
        private var position: DoubleArray = DoubleArray(4)
        private var attenuation: String = ""
        private var transforms: FloatArray = FloatArray(16)

        fun lightType(lightType: String) = apply { this.lightType = lightType }
        fun isActive(isActive: Boolean) = apply { this.isActive = isActive }
        fun castShadows(castShadows: Boolean) = apply { this.castShadows = castShadows }
        fun color(color: FloatArray) = apply { this.color = color }
        fun spotCutoffs(spotCutoffs: FloatArray) = apply { this.spotCutoffs = spotCutoffs }
        fun spotDirection(spotDirection: FloatArray) = apply { this.spotDirection = spotDirection }
        fun position(position: DoubleArray) = apply { this.position = position }
        fun attenuation(attenuation: String) = apply { this.attenuation = attenuation }
        fun transforms(transforms: FloatArray) = apply { this.transforms = transforms }

        /**
         * Fields that were never set keep the same defaults as the constructor.
         */
        fun build() = VGXLight(lightType, isActive, castShadows, color, spotCutoffs, spotDirection, position, attenuation, transforms)
    }

    companion object {
        const val DIRECTION = "eDirection"
        const val AMBIENT = "eAmbient"
        const val SPOT = "eSpot"
        const val POINT = "ePoint"
        const val NUM_TYPE = "eNumType"
        const val NUM_FALLOFFS = "eNumFalloffs"
        const val QUADRATIC = "eQuadratic"
        const val NONE = "eNone"
        const val LINEAR = "eLinear"

        /**
         * Applied by switchLight, with HIGH_INTENSITY for on and LOW_INTENSITY for off.
         */
        const val HIGH_INTENSITY = 100.0f
        const val LOW_INTENSITY = 0.0f
    }
}

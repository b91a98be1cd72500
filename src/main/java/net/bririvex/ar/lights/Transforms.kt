package net.bririvex.ar.lights

import kotlin.math.roundToInt
import kotlin.math.sqrt

const val PROGRESS_MIN_VALUE = 0
const val PROGRESS_MAX_VALUE = 1000
const val PROGRESS_RANGE = PROGRESS_MAX_VALUE - PROGRESS_MIN_VALUE
const val COLOR_TEMPERATURE_MIN_VALUE = 1_000f
const val COLOR_TEMPERATURE_MAX_VALUE = 10_000f
const val WEDGE_MIN_RANGE = 0f
const val WEDGE_BREAK_POINT = 0.5f
const val WEDGE_MAX_RANGE = 2f
const val STEADY_INCREASE_PROPORTION = 0.75f
/**
 * Progress 750: below it the wedge map climbs slowly, above it steeply.
 */
const val INFLATION_START_POINT = STEADY_INCREASE_PROPORTION * PROGRESS_RANGE
const val INTENSITY_MIN_VALUE = 0f
const val INTENSITY_MAX_VALUE = 100_000f
/**
 * Squares of the wedge ends, 0 and 4. They bound the squared value that the last step stretches
 * onto the intensity bounds.
 */
val smootheningMapMinRange = smootheningExpansionMap(WEDGE_MIN_RANGE)
val smootheningMapMaxRange = smootheningExpansionMap(WEDGE_MAX_RANGE)

/*
 * Linear conversion of Kelvins to progress and back.
 * Lower Kelvins = warmer temperatures.
 * Higher Kelvins = cooler temperatures.
 */
fun colorTemperatureToProgress(colorTemperature: Float) =
    toProgress(colorTemperature, COLOR_TEMPERATURE_MIN_VALUE, COLOR_TEMPERATURE_MAX_VALUE)

/**
 * Progress is clamped to 0..1000 first. For example, 500 gives 1000 + 9 * 500 = 5500 K.
 */
fun progressToColorTemperature(progress: Int) =
    toValue(progress, COLOR_TEMPERATURE_MIN_VALUE, COLOR_TEMPERATURE_MAX_VALUE)

/*
 * Intensity mapping: progress goes through a piecewise linear (wedge) map,
 * is then squared and finally mapped linearly onto the intensity bounds.
 * The conversion back to progress applies the reversed steps in reversed order.
 */

fun intensityToProgress(lightIntensity: Float) =
    toProgressModified(lightIntensity, INTENSITY_MIN_VALUE, INTENSITY_MAX_VALUE)

fun progressToIntensity(progress: Int) =
    toValueModified(progress, INTENSITY_MIN_VALUE, INTENSITY_MAX_VALUE)

private fun toValue(progress: Int, valueMinBound: Float, valueMaxBound: Float) =
    valueMinBound + (valueMaxBound - valueMinBound) / PROGRESS_RANGE *
        normalizeWithinBounds(progress, PROGRESS_MIN_VALUE, PROGRESS_MAX_VALUE)

/**
 * The clamped value is scaled to progress and rounded, so 5500 K gives 4500 / 9 = 500.
 */
private fun toProgress(value: Float, minBound: Float, maxBound: Float) =
    ((normalizeWithinBounds(value, minBound, maxBound) - minBound) / ((maxBound - minBound) / PROGRESS_RANGE))
        .roundToInt()

/**
 * Example: progress 750 -> 0.5 -> 0.25 -> 0.25 / 4 * 100000 = 6250. Progress 375 gives 1562.5 and
 * 1000 gives the maximum of 100000.
 */
private fun toValueModified(progress: Int, valueMinBound: Float, valueMaxBound: Float): Float {
    val normalizedProgress = normalizeWithinBounds(progress, PROGRESS_MIN_VALUE, PROGRESS_MAX_VALUE).toFloat()
    val linearExpansionToBoundsMap = { value: Float ->
        value.intervalLinearTransform(
            smootheningMapMinRange,
            smootheningMapMaxRange,
            valueMinBound,
            valueMaxBound
        )
    }

    // wedgeLinearMap picks its segment from the progress itself, before any transform is applied.
    return normalizedProgress
        .let(wedgeLinearMap(normalizedProgress))   // First Transform
        .let(::smootheningExpansionMap)            // Second Transform
        .let(linearExpansionToBoundsMap)           // Third Transform
}

/**
 * Undoes toValueModified: 6250 -> 0.25 -> 0.5 -> 750. The value is clamped first, so the result
 * stays within 0..1000.
 */
private fun toProgressModified(value: Float, minBound: Float, maxBound: Float): Int {
    val normalizedValue = normalizeWithinBounds(value, minBound, maxBound)
    val linearCompressionToBoundsMap = { x: Float ->
        x.intervalLinearTransformReversed(
            smootheningMapMinRange,
            smootheningMapMaxRange,
            minBound,
            maxBound
        )
    }

    // The wedge segment is picked from the clamped intensity, not from the intermediate result.
    return normalizedValue
        .let(linearCompressionToBoundsMap)
        .let(::smootheningCompressionMap)             // Reversed Second Transformation
        .let(wedgeLinearMapReversed(normalizedValue)) // Reversed First Transformation
        .roundToInt()
}

// transform data initial concave up increase
private fun smootheningExpansionMap(x: Float) = x * x

// transform data initial concave down increase
private fun smootheningCompressionMap(x: Float) = sqrt(x)

// slow linear increase up to INFLATION_START_POINT, steeper linear increase after it:
// [0, INFLATION_START_POINT] onto [WEDGE_MIN_RANGE, WEDGE_BREAK_POINT],
// [INFLATION_START_POINT, PROGRESS_MAX_VALUE] onto [WEDGE_BREAK_POINT, WEDGE_MAX_RANGE]
private fun wedgeLinearMap(x: Float): (Float) -> Float {
    val firstTransform = {
        value: Float -> value.intervalLinearTransform(
            0f,
            INFLATION_START_POINT,
            WEDGE_MIN_RANGE,
            WEDGE_BREAK_POINT
        )
    }
    val secondTransform = {
        value: Float -> value.intervalLinearTransform(
            INFLATION_START_POINT,
            PROGRESS_MAX_VALUE.toFloat(),
            WEDGE_BREAK_POINT,
            WEDGE_MAX_RANGE
        )
    }

    // Both segments give 0.5 at 750, so the branch taken at the boundary does not change the
    // result. The first climbs 0.5 over 750 steps and the second 1.5 over 250, nine times as
    // steep.
    return if (x < INFLATION_START_POINT) {
        firstTransform
    } else {
        secondTransform
    }
}

// the section is chosen by comparing the intensity with the intensity at INFLATION_START_POINT
private fun wedgeLinearMapReversed(x: Float): (Float) -> Float {
    val firstTransform = {
        value: Float -> value.intervalLinearTransformReversed(
            0f,
            INFLATION_START_POINT,
            WEDGE_MIN_RANGE,
            WEDGE_BREAK_POINT
        )
    }
    val secondTransform = {
        value: Float -> value.intervalLinearTransformReversed(
            INFLATION_START_POINT,
            PROGRESS_MAX_VALUE.toFloat(),
            WEDGE_BREAK_POINT,
            WEDGE_MAX_RANGE
        )
    }

    // progressToIntensity(750) is 6250, the intensity where the forward map switches segments. It
    // is recomputed on every call.
    return if (x < progressToIntensity(INFLATION_START_POINT.roundToInt())) {
        firstTransform
    } else {
        secondTransform
    }
}

// clamps the value to the nearest bound if it's out of range
private fun <T : Comparable<T>> normalizeWithinBounds(value: T, minBound: T, maxBound: T): T {
    // Comparison goes through compareTo, so a Float NaN counts as greater than maxBound and is
    // clamped to it.
    var newValue = value
    if (value < minBound) newValue = minBound
    else if (value > maxBound) newValue = maxBound
    return newValue
}

/**
 * Maps [inMin, inMax] linearly onto [outMin, outMax]. The in bounds must differ or the result is
 * infinite or NaN. Values outside are extrapolated, not clamped. For example, 375 on [0, 750] onto
 * [0, 0.5] gives 0.25.
 */
internal fun Float.intervalLinearTransform(
    inMinBound: Float, inMaxBound: Float,
    outMinBound: Float, outMaxBound: Float
): Float {
    val inRange = inMaxBound - inMinBound
    val outRange = outMaxBound - outMinBound

    return ((this - inMinBound) * (outRange / inRange)) + outMinBound
}

/**
 * Inverse of intervalLinearTransform called with the same arguments: maps from the out range back
 * into the in range. The out bounds must differ.
 */
internal fun Float.intervalLinearTransformReversed(
    inMinBound: Float, inMaxBound: Float,
    outMinBound: Float, outMaxBound: Float
): Float {
    val inRange = inMaxBound - inMinBound
    val outRange = outMaxBound - outMinBound

    return ((this - outMinBound) * (inRange / outRange)) + inMinBound
}

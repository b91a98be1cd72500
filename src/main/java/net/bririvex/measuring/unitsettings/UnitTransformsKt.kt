/*
 * Converts input distances to meters and formats meter lengths or square-meter areas as display
 * strings for each unit. Both public transforms reject negative values and then dispatch to
 * per-unit formatters. Imperial output is rounded to quarters by toFraction, which relies on
 * roundNumerator and simplifyFraction to build mixed fractions such as "2 1/2". Metric output uses
 * String.format with fixed decimals in the default locale.
 */
@file:JvmName("UnitTransformsKt")

package net.bririvex.measuring.unitsettings

import kotlin.math.abs
import net.bririvex.measuring.unitsettings.Unit.*

private fun simplifyFraction(numerator: Int): Fraction {
    var simplifiedNumerator = numerator
    var simplifiedDenominator = FIXED_DENOMINATOR

    // Both terms are halved while both are even, which happens at most twice with a denominator of
    // 4, so 2/4 becomes 1/2 and 0/4 becomes 0/1, while 1/4 and 3/4 stay as they are.
    while ((simplifiedNumerator % FIXED_COMMON_DIVISOR == 0) &&
        (simplifiedDenominator % FIXED_COMMON_DIVISOR == 0)) {

        simplifiedNumerator /= FIXED_COMMON_DIVISOR
        simplifiedDenominator /= FIXED_COMMON_DIVISOR
    }

    return Fraction(simplifiedNumerator, simplifiedDenominator)
}

private fun fractionToString(valueInteger: Int, numerator: Int, denominator: Int): String {
    // The whole part is left out when it is zero, so 0.5 renders as "1/2".
    return if (valueInteger != 0) "$valueInteger $numerator/$denominator" else "$numerator/$denominator"
}

private const val METERS_TO_MILLIMETERS_COEFF: Float = 1000f

const val IN = "in"
const val FT = "ft"
const val CM = "cm"
const val MM = "mm"
const val M = "m"

/**
 * Quote marks are used only for linear feet-and-inches and inches output, while area output uses
 * the IN and FT words.
 */
private const val INCH = "\""
private const val FEET = "'"
private const val FEET_TO_INCHES_COEFF: Float = 12f
private const val METERS_TO_FEET_COEFF: Float = 3.28084f
private const val METERS_TO_INCHES_COEFF: Float = 39.37008f
/**
 * Rounding works in quarters, and halving by 2 fully reduces any numerator because 4 is a power of
 * two.
 */
private const val FIXED_DENOMINATOR = 4
private const val FIXED_COMMON_DIVISOR = 2
private const val METERS_TO_CENTIMETERS_COEFF: Float = 100f
/**
 * A null unit takes the else branch and, like METERS, returns the value unchanged. Feet input is
 * one decimal value, so 6.5 becomes about 1.98 m.
 */
fun convertDistanceToMeters(distance: Float, unit: Unit?): Float {
    return when (unit) {
        FEET_AND_INCHES -> distance.feetToMeters()
        INCHES -> distance.inchesToMeters()
        MILLIMETERS -> distance.millimetersToMeters()
        CENTIMETERS -> distance.centimetersToMeters()
        METERS -> distance
        else -> distance
    }
}

@Throws(DistanceLessThanZeroException::class)
fun distanceToStringTransform(distanceInMeters: Float, unit: Unit): String {
    // Zero is accepted, and only strictly negative values throw.
    if (distanceInMeters < 0) {
        throw DistanceLessThanZeroException("The distance was equal to $distanceInMeters < 0.")
    }

    return when (unit) {
        FEET_AND_INCHES -> distanceInMeters.metersToFeetAndInchesTransform()
        INCHES -> distanceInMeters.metersToInchesTransform()
        MILLIMETERS -> distanceInMeters.metersToMillimetersTransform()
        CENTIMETERS -> distanceInMeters.metersToCentimetersTransform()
        METERS -> distanceInMeters.formatMeters()
    }
}

private fun Float.metersToFeetAndInchesTransform(): String {
    // Math.round on the Float yields whole quarters, so the leftover below is already on the
    // quarter grid.
    val distanceInInches = Math.round(metersToInches() * FIXED_DENOMINATOR) / FIXED_DENOMINATOR.toFloat()

    // Total inches are rounded to the nearest quarter before the whole feet are split off. For
    // example, 1 m is 39.37 in, which rounds to 39.25 in, leaves 3.25 in and renders as "3 1/4".
    val roundedLeftoverInches = (distanceInInches % FEET_TO_INCHES_COEFF).toDouble().toFraction()

    // Truncation matches the modulo above, so 0.1 m rounds to 4.0 in, gives 0 feet and renders as
    // 4".
    val distanceInFeet = distanceInInches.inchesToFeet().toInt()

    return composeFeetAndInchesString(distanceInFeet, roundedLeftoverInches)
}

private fun Float.metersToInchesTransform(): String {
    // These inches are not pre-rounded, and toFraction rounds them: 1 m gives "39 1/4".
    val distanceInInches = metersToInches()
    val roundedInches = distanceInInches.toDouble().toFraction()

    return "$roundedInches$INCH"
}

private fun Float.metersToMillimetersTransform(): String {
    // %.0f rounds to whole millimetres, so 1 m gives "1000 mm".
    return String.format("%.0f", this.metersToMillimeters()) + " " + MM
}

private fun Float.formatMeters(): String {
    // Two decimals are kept, so 1.5 gives "1.50 m"; area output reuses this.
    return String.format("%.2f", this) + " " + M
}

private fun Float.metersToCentimetersTransform(): String {
    val valueString = String.format("%.0f", this.metersToCentimeters())
    return "$valueString $CM"
}

private fun composeFeetAndInchesString(distanceInFeet: Int, roundedLeftoverInches: String): String {
    // The feet part is dropped below one foot, while the inches part always appears, even as 0".
    val feetString = if (distanceInFeet > 0) "$distanceInFeet$FEET " else ""
    val inchesString = "$roundedLeftoverInches$INCH"

    return "$feetString$inchesString"
}


// Rounds the value to the nearest quarter and renders it as a mixed fraction.
private fun Double.toFraction(): String {
    // The fractional part is counted in quarters and rounded half up, reaching 4 at 0.875 or more.
    val numerator = roundNumerator(this)
    val valueInteger = this.toInt()

    // Four quarters carry into the next whole number, so 2.9 renders as "3".
    if (numerator == FIXED_DENOMINATOR) {
        return "${valueInteger + 1}"
    }

    val (simplifiedNumerator, simplifiedDenominator) = simplifyFraction(numerator)

    // A denominator of 1 leaves no fraction: 2.5 reduces to 1/2 and renders "2 1/2", while 2.1
    // renders "2".
    return if (simplifiedDenominator > 1)
        fractionToString(valueInteger, simplifiedNumerator, simplifiedDenominator) else valueInteger.toString()
}

private fun roundNumerator(value: Double): Int {
    // The fraction is scaled by 4, raised by 0.5 and truncated, which rounds half up for
    // non-negative input.
    return (((abs(value) - abs(value.toInt())) * FIXED_DENOMINATOR) + 0.5).toInt()
}

@Throws(DistanceLessThanZeroException::class)
fun distanceToSquareUnitsTransform(distanceInSquareMeters: Float, unit: Unit): String {
    if (distanceInSquareMeters < 0) {
        throw DistanceLessThanZeroException("The distance was equal to $distanceInSquareMeters < 0.")
    }

    return when (unit) {
        FEET_AND_INCHES -> distanceInSquareMeters.squareMetersToSquareFeetTransform()
        INCHES -> distanceInSquareMeters.squareMetersToSquareInchesTransform()
        MILLIMETERS -> distanceInSquareMeters.squareMetersToSquareMillimetersTransform()
        CENTIMETERS -> distanceInSquareMeters.squareMetersToSquareCentimetersTransform()
        METERS -> distanceInSquareMeters.formatMeters()
    }
}

private fun Float.squareMetersToSquareInchesTransform(): String {
    val squareInches = this.squareMetersToSquareInches()
    val roundedInches = squareInches.toDouble().toFraction()

    // 1 m² is about 1550 square inches and renders as "1550 in".
    return "$roundedInches $IN"
}

private fun Float.squareMetersToSquareFeetTransform(): String {
    val squareFeet = this.squareMetersToSquareFeet().toDouble().toFraction()

    // Areas below about 0.125 sq ft round to "0" and fall back to square inches, so 0.01 m², about
    // 0.108 sq ft, gives "15 1/2 in".
    return if (squareFeet == "0") squareMetersToSquareInchesTransform() else "$squareFeet $FT"
}

private fun Float.squareMetersToSquareMillimetersTransform(): String {
    val squareMillimeters = this.squareMetersToSquareMillimeters()
    // The value is rounded to whole square millimetres, so 1 m² gives "1000000 mm".
    val formattedMillimeters = String.format("%.0f", squareMillimeters)

    return "$formattedMillimeters $MM"
}

private fun Float.squareMetersToSquareCentimetersTransform(): String {
    val squareCentimeters = this.squareMetersToSquareCentimeters()
    val formattedCentimeters = String.format("%.0f", squareCentimeters)

    return "$formattedCentimeters $CM"
}

private fun Float.feetToMeters(): Float {
    // Each ToMeters helper divides by the coefficient that its reverse helper multiplies by.
    return this / METERS_TO_FEET_COEFF
}

private fun Float.inchesToMeters(): Float {
    return this / METERS_TO_INCHES_COEFF
}

private fun Float.millimetersToMeters(): Float {
    return this / METERS_TO_MILLIMETERS_COEFF
}

private fun Float.centimetersToMeters(): Float {
    return this / METERS_TO_CENTIMETERS_COEFF
}

private fun Float.metersToInches(): Float {
    return (this * METERS_TO_INCHES_COEFF)
}

private fun Float.metersToMillimeters(): Float {
    return (this * METERS_TO_MILLIMETERS_COEFF)
}

private fun Float.inchesToFeet(): Float {
    return (this / FEET_TO_INCHES_COEFF)
}

private fun Float.metersToCentimeters(): Float {
    return (this * METERS_TO_CENTIMETERS_COEFF)
}

private fun Float.squareMetersToSquareInches(): Float {
    // The linear coefficient is squared, giving about 1550 sq in or 10.764 sq ft per square meter.
    return this * METERS_TO_INCHES_COEFF * METERS_TO_INCHES_COEFF
}

private fun Float.squareMetersToSquareFeet(): Float {
    return this * METERS_TO_FEET_COEFF * METERS_TO_FEET_COEFF
}

private fun Float.squareMetersToSquareMillimeters(): Float {
    return this * METERS_TO_MILLIMETERS_COEFF * METERS_TO_MILLIMETERS_COEFF
}

private fun Float.squareMetersToSquareCentimeters(): Float {
    return this * METERS_TO_CENTIMETERS_COEFF * METERS_TO_CENTIMETERS_COEFF
}

package net.bririvex.measuring.unitsettings

/**
 * A fraction such as the quarters of an inch that the imperial formats print.
 */
data class Fraction(val numerator: Int, val denominator: Int)

/*
 * Signals a negative distance or area passed to the string transforms.
 */
package net.bririvex.measuring.unitsettings

class DistanceLessThanZeroException(message: String) : Exception(message)

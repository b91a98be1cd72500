/*
 * Units that the settings and the formatters switch on; serialized ids do not follow this
 * declaration order.
 */
package net.bririvex.measuring.unitsettings

enum class Unit {
    FEET_AND_INCHES, INCHES, MILLIMETERS, METERS, CENTIMETERS
}

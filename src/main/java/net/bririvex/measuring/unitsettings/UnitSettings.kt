/*
 * Keeps the selected unit as shared companion state, which extractFrom updates from a Bundle's
 * "measurementUnit" string and which is exposed as an integer id.
 */
package net.bririvex.measuring.unitsettings

import android.os.Bundle
import net.bririvex.measuring.unitsettings.Unit.*

class UnitSettings {

    companion object Settings {
        val unitDefault: Unit = FEET_AND_INCHES

        var unit = unitDefault
            private set

        val allUnits: List<Unit> by lazy {
            listOf(
                FEET_AND_INCHES,
                INCHES,
                METERS,
                CENTIMETERS,
                MILLIMETERS
            )
        }

        /**
         * Ids follow the allUnits order, not ordinal order: METERS is 2, though its ordinal is 3.
         */
        fun serializableUnitValue(): Int {
            return when (unit) {
                FEET_AND_INCHES -> 0
                INCHES -> 1
                METERS -> 2
                CENTIMETERS -> 3
                MILLIMETERS -> 4
            }
        }
    }

    fun extractFrom(bundle: Bundle): Bundle {
        val unitId = bundle.getString("measurementUnit")

        // A missing key leaves the unit unchanged, while a string that is not an exact enum name
        // makes valueOf throw.
        unitId?.let { unit = Unit.valueOf(it) }

        return bundle
    }
}

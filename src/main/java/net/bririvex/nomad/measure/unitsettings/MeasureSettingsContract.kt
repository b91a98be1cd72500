/*
 * Pairs the unit settings screen with a presenter that reads and stores the measurement unit.
 */
package net.bririvex.nomad.measure.unitsettings

import net.bririvex.measuring.unitsettings.Unit

interface MeasureSettingsContract {
    interface View

    interface Presenter {
        fun getCurrentUnit(): Unit

        fun changeUnit(unit: Unit)
    }
}

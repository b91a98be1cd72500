/*
 * Reads and writes the measurement unit straight through PreferencesConstants and holds no state
 * of its own, so each call reflects the stored value.
 */
package net.bririvex.nomad.measure.unitsettings

import net.bririvex.measuring.unitsettings.Unit
import net.bririvex.nomad.data.PreferencesConstants

class MeasureSettingsPresenter : MeasureSettingsContract.Presenter {
    override fun getCurrentUnit(): Unit {
        return PreferencesConstants.getMeasurementUnit()
    }

    override fun changeUnit(unit: Unit) {
        PreferencesConstants.setMeasurementUnit(unit)
    }
}

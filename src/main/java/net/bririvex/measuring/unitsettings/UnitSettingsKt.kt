/*
 * Maps units to suffix strings and adds a Bundle extension that updates the shared unit setting.
 */
@file:JvmName("UnitSettingsKt")

package net.bririvex.measuring.unitsettings

import android.os.Bundle
import net.bririvex.measuring.unitsettings.Unit.*

fun Unit.unitSuffix(): String {
    return when(this)
    {
        FEET_AND_INCHES -> FT
        INCHES -> IN
        METERS -> M
        CENTIMETERS -> CM
        MILLIMETERS -> MM
    }
}

fun Bundle.extractUnitSettings(): Bundle {
    // The new instance is discarded, and only the companion's unit changes.
    return UnitSettings().extractFrom(this)
}

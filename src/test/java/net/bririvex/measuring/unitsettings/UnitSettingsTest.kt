/*
 * Checks the global UnitSettings and the free functions that format and convert distances and
 * areas. extractUnitSettings reads the "measurementUnit" string from a Bundle and writes the
 * process-wide UnitSettings.unit, so a test that sets it must set it itself rather than rely on
 * test order. Formatting is pinned to the US locale so decimal points are dots.
 */
package net.bririvex.measuring.unitsettings

import android.os.Bundle
import java.util.Locale
import net.bririvex.measuring.unitsettings.Unit.CENTIMETERS
import net.bririvex.measuring.unitsettings.Unit.FEET_AND_INCHES
import net.bririvex.measuring.unitsettings.Unit.INCHES
import net.bririvex.measuring.unitsettings.Unit.METERS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnitSettingsTest {

    @Before
    fun useDotDecimals() {
        // Locale.setDefault is process-wide; without it a comma-decimal locale would turn "2.00 m"
        // into "2,00 m".
        Locale.setDefault(Locale.US)
    }

    @Test
    fun chosenUnitIsKeptAndLabelsMeasurementsInIt() {
        // The Bundle value is the enum constant's name.
        Bundle().apply { putString("measurementUnit", "CENTIMETERS") }.extractUnitSettings()

        assertEquals(CENTIMETERS, UnitSettings.unit)
        assertEquals(3, UnitSettings.serializableUnitValue())
        assertEquals("cm", UnitSettings.unit.unitSuffix())
        // 1.5 m × 100 = 150 cm, printed without decimals.
        assertEquals("150 cm", distanceToStringTransform(1.5f, UnitSettings.unit))
        assertEquals(1.5f, convertDistanceToMeters(150f, UnitSettings.unit), 1e-6f)
    }

    @Test
    fun missingKeyKeepsTheUnitAndAnUnknownNameIsRefused() {
        Bundle().apply { putString("measurementUnit", "METERS") }.extractUnitSettings()
        // A Bundle without the key leaves the unit set just before (METERS) unchanged.
        Bundle().extractUnitSettings()
        assertEquals(METERS, UnitSettings.unit)

        // Any name that is not a Unit constant must throw rather than fall back to a default.
        assertThrows(IllegalArgumentException::class.java) {
            Bundle().apply { putString("measurementUnit", "YARDS") }.extractUnitSettings()
        }
    }

    @Test
    fun imperialLengthsRoundToQuarterInches() {
        // 1 m = 39.37 in = 3 ft 3.37 in; 3.37 is nearer 3.25 than 3.5, hence 3 1/4.
        assertEquals("3' 3 1/4\"", distanceToStringTransform(1f, FEET_AND_INCHES))
        // 0.2 m = 7.874 in, nearer 7.75 than 8; under a foot no feet part is printed.
        assertEquals("7 3/4\"", distanceToStringTransform(0.2f, FEET_AND_INCHES))
        // 11.99 inches round up to a whole foot.
        assertEquals("1' 0\"", distanceToStringTransform(0.3045f, FEET_AND_INCHES))
        // 2.9 in rounds to the quarter 3.0, and a whole number gets no fraction.
        assertEquals("3\"", distanceToStringTransform(2.9f / 39.37008f, INCHES))
        // Half an inch prints as a bare fraction with no leading 0.
        assertEquals("1/2\"", distanceToStringTransform(0.5f / 39.37008f, INCHES))
        // One foot is 0.3048 m.
        assertEquals(0.3048f, convertDistanceToMeters(1f, FEET_AND_INCHES), 1e-4f)
    }

    @Test
    fun smallImperialAreasAreShownInSquareInches() {
        // 0.01 m² × 1550 = 15.5 in², shown with the plain "in" suffix.
        assertEquals("15 1/2 in", distanceToSquareUnitsTransform(0.01f, FEET_AND_INCHES))
        // Metric areas keep two decimals.
        assertEquals("2.00 m", distanceToSquareUnitsTransform(2f, METERS))
    }

    @Test
    fun negativeDistancesAreRefused() {
        // Both distance and area formatting throw on a negative input.
        assertThrows(DistanceLessThanZeroException::class.java) { distanceToStringTransform(-0.1f, METERS) }
        assertThrows(DistanceLessThanZeroException::class.java) { distanceToSquareUnitsTransform(-1f, METERS) }
    }
}

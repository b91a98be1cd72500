package net.bririvex.vwcommon.utils;

import net.bririvex.vwcommon.models.UnitsData;

public class MeasureUtils {

    public static final float INCHES_IN_FOOT = 12;
    public static final float MM_IN_INCH = 25.4f;
    /**
     * Pi/180 rounded. radToDeg divides by the same value, so converting degrees to radians and
     * back gives the starting value.
     */
    public static final float RADIANS_IN_DEGREE = 0.0174533f;
    /**
     * 90 degrees gives 100 gradians.
     */
    public static final float GRADIANS_IN_DEGREE = 400f / 360f;

    /**
     * Convert degrees to radians.
     */
    public static float degToRad(float angleDegrees) {
        return RADIANS_IN_DEGREE*angleDegrees;
    }

    /**
     * Convert degrees to gradians.
     */
    public static float degToGrad(float angleDegrees) {
        return GRADIANS_IN_DEGREE*angleDegrees;
    }

    /**
     * Convert millimeters to inches. ( 1 inch = 25.4 mm );
     * @param mm
     * @return
     */
    public static float mmToInch(float mm) {
        return mm / MM_IN_INCH;
    }

    /**
     * Convert inch to mm. ( 1 inch = 25.4 mm );
     * @param inch
     * @return
     */
    public static float inchToMm(float inch) {
        return inch * MM_IN_INCH;
    }

    /**
     * Convert inches to feet. ( 1 foot = 12 inches );
     * @param inch
     * @return
     */
    public static float inToFt(float inch) {
        return inch / INCHES_IN_FOOT;
    }

    /**
     * Convert feet to inches. (1 foot = 12 inches );
     * @param ft
     * @return
     */
    public static float ftToIn(float ft) {
        // 2.5 ft gives 30 in.
        return ft * INCHES_IN_FOOT;
    }



    /**
     * Convert radians to degrees.
     * @param angleRadians
     * @return
     */
    public static float radToDeg(float angleRadians) {
        return angleRadians / RADIANS_IN_DEGREE;
    }

    /**
     * Converts square mm to square inch. ( 1 sq. in. = 645.16 sq. mm. )
     * @param sqMm square mm
     * @return square inches
     */
    public static float sqMmToSqInch(float sqMm) {
        // 25.4 * 25.4 = 645.16, so 645.16 sq mm gives 1 sq in.
        return sqMm / (MM_IN_INCH * MM_IN_INCH);
    }

    /* ** ** ** ** ** ** *
     * Methods to format measure strings
     */
    public static String formatLength(float measure, UnitsData data) {
        // Without units data, nothing is formatted and null is returned. The same holds for
        // formatAngle and formatArea.
        if (null != data) {
            return data.formatLength(measure);
        }

        return null;
    }

    public static String formatAngle(float measure, UnitsData data) {
        if (null != data) {
            return data.formatAngle(measure);
        }

        return null;
    }

    public static String formatArea(float measure, UnitsData data) {
        if (null != data) {
            return data.formatArea(measure);
        }

        return null;
    }

}

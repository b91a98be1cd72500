/*
 * Reads unit settings for lengths, angles and areas from XML and formats measurements as text.
 * Lengths come in as millimetres, angles as degrees and areas as square millimetres. Each format
 * method takes its unit from a parsed style or unit code and its decimal count from the matching
 * precision field. Unset fields read as 0, which selects metric lengths, degree angles and zero
 * decimals.
 */
package net.bririvex.vwcommon.models;

import java.io.IOException;
import java.util.Locale;

import net.bririvex.vwcommon.utils.MeasureUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UnitsData extends AbsData {
	private int fStyle;
	private float fUnitsPerInch;
	private String fUnitMark;
	private int fDecDimPrecission;

	private int fAngUnit;
	private int fAngDimPrecision;
	
	private float fAreaPerSqInch;
	private String fAreaUnitMark;
	private int fAreaDecPrecision;

    public static UnitsData newInstance(XmlPullParser aParser) throws IOException, XmlPullParserException {
	    UnitsData computedDesignLayer = new UnitsData();
	    computedDesignLayer.fromParser(aParser);
	    return computedDesignLayer;
	}
	
	public String formatLength(float mm) {
		int prec = getDecDimPrecission();
		
		if(1 == fStyle) // imperial
		{
			float inch = MeasureUtils.mmToInch(mm);// in inches
			float feet = MeasureUtils.inToFt(inch);// in feet
			// Math.floor drops the whole feet. If feet is 3.25, the whole part 3 is printed and
			// the 0.25 remainder goes through ftToIn to become the inch figure.
			float leftovers = (float) (feet - Math.floor(feet));// fractional part of the feet
			float leftinch = MeasureUtils.ftToIn(leftovers);// fractional feet in inches
			if(0 == (int) feet) // if less than 1 foot, don't show the foot-marks.
			{
				// The inner format builds the pattern: with prec 2 it yields %1$.2f\" and the
				// outer call fills in the inches. Like the other length and angle patterns, it
				// uses the default locale, so the decimal separator follows the device.
				return String.format(String.format("%%1$.%1$df\"", prec), leftinch);
			}
			else return String.format(String.format("%%1$d' %%2$.%1$df\"", prec), (int) feet, leftinch);
		}
		else // metric
		{
			// scale by the units per inch, then convert from mm to inch
			float val = MeasureUtils.mmToInch(mm * fUnitsPerInch);
			// The unit mark is written straight into the pattern. With prec 1 and mark mm, the
			// pattern becomes %1$.1fmm.
			return String.format(String.format("%%1$.%1$df%2$s", prec, fUnitMark), val);
		}
	}
	
	public String formatAngle(float angd) {
		int prec = getAngDimPrecision();
		
		// Any code other than 1 or 2, including an unset 0, falls through to degrees, which are
		// printed without conversion.
		if(1 == fAngUnit) // radian
		{
			float radian = MeasureUtils.degToRad(angd);
			return String.format(String.format("%%1$.%1$df rad", prec), radian);
		}
		else if(2 == fAngUnit) // grad
		{
			float grad = MeasureUtils.degToGrad(angd);
			return String.format(String.format("%%1$.%1$df grad", prec), grad);
		} 
		else // degree
		{
			return String.format(String.format("%%1$.%1$df°", prec), angd);
		}
	}
	
	public String formatArea(float sqMm) {
		float val = MeasureUtils.sqMmToSqInch(sqMm * fAreaPerSqInch);
		// This method fixes Locale.US, so the decimal separator is always a period. The unit mark
		// is passed as an argument here instead of being built into the pattern.
		return String.format(Locale.US, "%." + getAreaDecPrecision() + "f%s", val, fAreaUnitMark);
	}

	@Override
	protected boolean handleTags(String aTag, XmlPullParser aParser) throws IOException, XmlPullParserException {
		switch(aTag)
		{
		case "Style": 
			fStyle = readInt(aParser);
			return true;
		case "UnitsPerInch": 
			fUnitsPerInch = readFloat(aParser);
			return true;
		case "UnitMark": 
			fUnitMark = readText(aParser);
			return true;
		case "DecDimPrecission": 
			fDecDimPrecission = readInt(aParser);
			return true;
		case "AngUnit":
			fAngUnit = readInt(aParser);
			return true;
		case "AngDimPrecision":
			fAngDimPrecision = readInt(aParser);
			return true;
		case "AreaPerSqInch":
			fAreaPerSqInch = readFloat(aParser);
			return true;
		case "AreaUnitMark":
			fAreaUnitMark = readText(aParser);
			return true;
		case "AreaDecPrecision":
			fAreaDecPrecision = readInt(aParser);
			return true;
		default:
			return false;
		}
	}

	public int getStyle() {
		return fStyle;
	}

	public float getUnitsPerInch() {
		return fUnitsPerInch;
	}

	public String getUnitMark() {
		return fUnitMark;
	}

	public int getDecDimPrecission() {
		return fDecDimPrecission;
	}

	public int getAngUnit() {
		return fAngUnit;
	}

	public int getAngDimPrecision() {
		return fAngDimPrecision;
	}

	public float getAreaPerSqInch() {
		return fAreaPerSqInch;
	}

	public String getAreaUnitMark() {
		return fAreaUnitMark;
	}

	public int getAreaDecPrecision() {
		return fAreaDecPrecision;
	}
}

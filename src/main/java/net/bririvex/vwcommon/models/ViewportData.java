/*
 * Pairs a viewport's Info and Crop children, using the crop for hit testing and the info for point
 * transforms.
 */
package net.bririvex.vwcommon.models;

import android.graphics.PointF;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ViewportData extends AbsData {
	private InfoData fInfo;
	private CropData fCrop;

	private ViewportData() {
	}

    public static ViewportData newInstance(XmlPullParser aParser) throws IOException, XmlPullParserException {
	    ViewportData computedDesignLayer = new ViewportData();
	    computedDesignLayer.fromParser(aParser);
	    return computedDesignLayer;
	}

	public boolean containsPoint(PointF aPt)
	{
		// With no Crop tag parsed, every point is reported as outside.
		return (null != fCrop) && fCrop.containsPoint(aPt);
	}

	public void transform(PointF aPt)
	{
		// Needs an Info tag to have been parsed; otherwise fInfo is null and this call throws
		// NullPointerException.
		fInfo.transform(aPt);
	}

	@Override
	protected boolean handleTags(String aTag, XmlPullParser aParser) throws IOException, XmlPullParserException {
		switch(aTag)
		{
		case "Info":
			fInfo = InfoData.newInstance(aParser);
			return true;
			
		case "Crop":
			// A repeated Info or Crop tag replaces the earlier object.
			fCrop = CropData.newInstance(aParser);
			return true;

		default:
			return false;
		}
	}

	public InfoData getInfo() {
		return fInfo;
	}

	public CropData getCrop() {
		return fCrop;
	}
}

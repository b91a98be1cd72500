/*
 * Parses one named camera entry: a Camera tag becomes a nested CameraData and a Name tag becomes
 * the name string. Either field stays null if its tag is absent, and a repeated tag replaces the
 * earlier value.
 */
package net.bririvex.vwcommon.models;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RenderworksCameraData extends AbsData implements INamedData {
	private CameraData fCamera;
	private String fName;

    public static RenderworksCameraData newInstance(XmlPullParser aParser) throws IOException, XmlPullParserException {
	    RenderworksCameraData computedDesignLayer = new RenderworksCameraData();
	    computedDesignLayer.fromParser(aParser);
	    return computedDesignLayer;
	}

	@Override
	protected boolean handleTags(String aTag, XmlPullParser aParser) throws IOException, XmlPullParserException {
		switch(aTag)
		{
		case "Camera":
			fCamera = CameraData.newInstance(aParser);
			return true;
		case "Name":
			fName = readText(aParser);
			return true;
		default:
			return false;
		}
	}

	public CameraData getCamera() {
		return fCamera;
	}

	public String getName() {
		return fName;
	}
}

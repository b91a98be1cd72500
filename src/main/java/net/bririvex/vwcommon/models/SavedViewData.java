/*
 * Parses one saved view: a name, an optional camera and any number of design layers, with the
 * layers appended in document order.
 */
package net.bririvex.vwcommon.models;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SavedViewData extends AbsData implements INamedData {
	/**
	 * Allocated at construction, so getDesignLayers never returns null and is empty when no
	 * DesignLayer tag appears.
	 */
	private List<DesignLayerData> fDesignLayers = new ArrayList<>();
	private CameraData fCamera;
	private String fName;

	private SavedViewData() {
	}

    public static SavedViewData newInstance(XmlPullParser aParser) throws IOException, XmlPullParserException {
	    SavedViewData computedDesignLayer = new SavedViewData();
	    computedDesignLayer.fromParser(aParser);
	    return computedDesignLayer;
	}

	@Override
	protected boolean handleTags(String aTag, XmlPullParser aParser) throws IOException, XmlPullParserException {
		switch(aTag)
		{
		case "DesignLayer":
			fDesignLayers.add(DesignLayerData.newInstance(aParser));
			return true;

		// A repeated Camera or Name tag overwrites the earlier value, and an absent one leaves its
		// field null.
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

	public String getName() {
		return fName;
	}

	public CameraData getCamera() {
		return fCamera;
	}

	public List<DesignLayerData> getDesignLayers() {
		return fDesignLayers;
	}
}

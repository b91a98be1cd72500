/*
 * Collects RenderworksCamera entries in document order, each one parsed by RenderworksCameraData.
 */
package net.bririvex.vwcommon.models;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RenderworksCamerasData extends AbsData {
	private List<RenderworksCameraData> fRenderworksCameras;

    /**
     * Builds an empty container whose list is already allocated, so getRenderworksCameras returns
     * an empty list rather than null.
     */
    public static RenderworksCamerasData newInstance() {
        RenderworksCamerasData data = new RenderworksCamerasData();
        data.fRenderworksCameras = new ArrayList<>();
        return data;
    }

    /**
     * Here the list stays null until the first RenderworksCamera tag, so a parse that finds none
     * leaves getRenderworksCameras returning null.
     */
    public static RenderworksCamerasData newInstance(XmlPullParser parser) throws IOException, XmlPullParserException {
        RenderworksCamerasData computedDesignLayer = new RenderworksCamerasData();
        computedDesignLayer.fromParser(parser);
        return computedDesignLayer;
    }

    private RenderworksCamerasData() {
    }

	@Override
	protected boolean handleTags(String aTag, XmlPullParser aParser) throws IOException, XmlPullParserException {
		switch(aTag)
		{
		case "RenderworksCamera":
			// Creating the list lazily covers the parser factory, which does not allocate it up
			// front.
			if(fRenderworksCameras == null) fRenderworksCameras = new ArrayList<>();
			fRenderworksCameras.add(RenderworksCameraData.newInstance(aParser));
			return true;
		default:
			return false;
		}
	}

	public List<RenderworksCameraData> getRenderworksCameras() {
		return fRenderworksCameras;
	}
}

/*
 * Parses one vertex as a point from its x and y tags; a missing tag leaves that coordinate at 0.
 */
package net.bririvex.vwcommon.models;

import android.graphics.PointF;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VertexData extends AbsData {
	private PointF fPt = new PointF();

	private VertexData() {
	}

    public static VertexData newInstance(XmlPullParser aParser) throws IOException, XmlPullParserException {
		VertexData computedDesignLayer = new VertexData();
	    computedDesignLayer.fromParser(aParser);
		return computedDesignLayer;
	}

	public PointF getPoint() {
		// Returns the stored PointF itself, so a caller that edits it moves the vertex, and
		// PolyData's hit tests and drawing see the change.
		return fPt;
	}

	@Override
	protected boolean handleTags(String aTag, XmlPullParser aParser) throws IOException, XmlPullParserException {
		switch(aTag)
		{
		case "x":
			fPt.x = readFloat(aParser);
			return true;
		case "y":
			fPt.y = readFloat(aParser);
			return true;
		default: 
			return false;
		}
	}
}

/*
 * Holds an axis-aligned rectangle parsed from X, Y, Width and Height tags. (fX, fY) is the corner
 * with the smallest x and the largest y, and the shape extends toward lower y by fHeight.
 * containsPoint tests it with a 1-unit margin, draw maps two opposite corners onto the canvas, and
 * area multiplies the two sides.
 */
package net.bririvex.vwcommon.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.IOException;

import net.bririvex.vwcommon.interfaces.IDataDraw;
import net.bririvex.vwcommon.interfaces.IPointConversionHandler;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RectData extends AbsData implements IDataDraw {
	private static final float kContainCheckGap = 1f;	

	/**
	 * Scratch buffer shared by all instances, holding two corners as x,y pairs; draw fills and
	 * reads it within one call.
	 */
	private static final float[] sPoints = new float[4];	

	private float fHeight;
	private float fWidth;
	private float fX;
	private float fY;
	
	private RectData() {
	}

    public static RectData newInstance(XmlPullParser aParser) throws IOException, XmlPullParserException {
	    RectData computedDesignLayer = new RectData();
	    computedDesignLayer.fromParser(aParser);
	    return computedDesignLayer;
	}	

	@Override
	public boolean containsPoint(PointF aPt) {
		// With fX 10, fWidth 5 and the gap of 1, x from 9 to 16 passes. y passes from fY - fHeight
		// - 1 up to fY + 1.
		float xLimit = fX+fWidth+kContainCheckGap;
		float yLimit = fY-fHeight-kContainCheckGap;
		return (fX-kContainCheckGap<=aPt.x && aPt.x<=xLimit && yLimit <= aPt.y && aPt.y <= (fY+kContainCheckGap));
	}

	@Override
	protected boolean handleTags(String aTag, XmlPullParser aParser) throws IOException, XmlPullParserException {
		switch(aTag)
		{
		case "Height":
			// A tag that is absent leaves its field at 0, so a rectangle without Width or Height
			// has zero area.
			fHeight = readFloat(aParser);
			return true;
		
		case "Width":
			fWidth = readFloat(aParser);
			return true;

		case "X":
			fX = readFloat(aParser);
			return true;
			
		case "Y":
			fY = readFloat(aParser);
			return true;

		default:
			return false;
		}
	}

	@Override
	public void draw(Canvas aCanvas, Matrix aNotRevisedClipVWSheetTransformMtrx, Paint aPaint, IPointConversionHandler aConverter) {
		sPoints[0] = fX;
		sPoints[1] = fY;
		sPoints[2] = fX + fWidth;
		sPoints[3] = fY - fHeight;
		
		// Both corners go through the converter and then the matrix, and the mapping can flip
		// their order on either axis. Taking the min and max per axis gives drawRect a left edge
		// no greater than the right and a top no greater than the bottom.
		aConverter.convertFromVWSheetPagePt(sPoints);
		aNotRevisedClipVWSheetTransformMtrx.mapPoints(sPoints);

		aCanvas.drawRect(Math.min(sPoints[0], sPoints[2]), Math.min(sPoints[1], sPoints[3]), Math.max(sPoints[0], sPoints[2]), Math.max(sPoints[1], sPoints[3]), aPaint);
	}

	@Override
	public double area() {
		// The product is computed in float and then widened to double for the return.
		return fWidth * fHeight;
	}

	public float getHeight() {
		return fHeight;
	}

	public float getX() {
		return fX;
	}

	public float getY() {
		return fY;
	}

	public float getWidth() {
		return fWidth;
	}
}

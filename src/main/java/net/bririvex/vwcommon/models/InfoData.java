/*
 * Reads a placement from XML: a location, a rotation and a uniform scale. transform applies that
 * placement to points in place, scaling and then rotating them about the location. A Scale tag
 * that is missing or invalid leaves the scale at 0, and transform then collapses every point onto
 * the location.
 */
package net.bririvex.vwcommon.models;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InfoData extends AbsData {
    private float fLocX;
    private float fLocY;
    private float fRotation;
    private float fScale;
    /**
     * Scratch buffer and matrix reused by every transform call on this instance, so calls on one
     * instance must not overlap.
     */
    private float[] tempPt = {0f, 0f};
    private Matrix fTransformMatrix = new Matrix();

    public static InfoData newInstance(XmlPullParser parser) throws IOException, XmlPullParserException {
        InfoData infoData = new InfoData();
        infoData.fromParser(parser);
        return infoData;
    }

    private InfoData() {

    }

    /**
     * Example with location (10, 10), scale 2 and rotation 0: the point (12, 10) shifts to (2, 0),
     * scales to (4, 0) and shifts back to (14, 10). Android's Matrix takes the rotation in
     * degrees.
     */
    public void transform(PointF in) {
        // do transformation here
        fTransformMatrix.reset();
        // reset clears the previous call's matrix first. Because postRotate is applied after
        // postScale, scaling happens before rotation.
        fTransformMatrix.postScale(fScale, fScale);
        fTransformMatrix.postRotate(fRotation);
        tempPt[0] = in.x;
        tempPt[1] = in.y;
        // translate to 0,0
        tempPt[0] -= fLocX;
        tempPt[1] -= fLocY;
        fTransformMatrix.mapPoints(tempPt);
        // restore to it's original location
        tempPt[0] += fLocX;
        tempPt[1] += fLocY;
        in.x = tempPt[0];
        in.y = tempPt[1];
    }

    @Override
    protected boolean handleTags(String name, XmlPullParser parser) throws IOException, XmlPullParserException {
        switch (name) {
            case "LocX":
                fLocX = readFloat(parser);
            break ;
            case "LocY":
                fLocY = readFloat(parser);
            break ;
            case "Rotation":
                fRotation = readFloat(parser);
            break ;
            case "Scale":
                fScale = readFloat(parser);
            break ;
            default:
                return false;
        }

        return true;
    }

    public float getLocX() {
        return fLocX;
    }

    public float getLocY() {
        return fLocY;
    }

    public float getRotation() {
        return fRotation;
    }

    public float getScale() {
        return fScale;
    }
}

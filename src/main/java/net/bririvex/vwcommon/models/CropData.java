/*
 * Holds one crop shape read from XML, a rectangle, an oval or a polygon, and answers whether a
 * point falls inside it. Parsing runs through the inherited fromParser loop; hit tests are
 * delegated to the shape.
 */
package net.bririvex.vwcommon.models;

import android.graphics.PointF;

import java.io.IOException;

import net.bririvex.vwcommon.interfaces.IDataDraw;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CropData extends AbsData {
    private IDataDraw fShape;

    public static CropData newInstance(XmlPullParser parser) throws IOException, XmlPullParserException {
        CropData cropData = new CropData();
        cropData.fromParser(parser);
        return cropData;
    }

    private CropData() {

    }

    /**
     * Returns false when no shape tag was parsed, rather than failing on a null shape.
     */
    public boolean containsPoint(PointF point) {
        IDataDraw shape = getShape();
        return (shape != null) && shape.containsPoint(point);
    }

    @Override
    protected boolean handleTags(String name, XmlPullParser parser) throws IOException, XmlPullParserException {
        switch (name) {
            case "Rect":
                // Each shape tag replaces fShape, so if several appear, the last one wins.
                fShape = RectData.newInstance(parser);
                break;
            case "Oval":
                fShape = OvalData.newInstance(parser);
                break;
            case "Poly":
                fShape = PolyData.newInstance(parser);
                break;
            default:
                return false;
        }
        return true;
    }

    public IDataDraw getShape() {
        return fShape != null ? fShape : null;
    }
}

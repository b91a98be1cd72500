/*
 * Builds a camera description from one XML element: newInstance creates an empty object and passes
 * the parser to the inherited fromParser loop, which calls handleTags once for each child element.
 * Each recognised tag fills one field. Point, vector and rectangle tags hold comma-separated
 * numbers, which the read helpers split and parse into the nested value classes. The Projection
 * tag's integer code is mapped through the enum's lookup table. A field whose tag never appears
 * keeps its default, either null or 0.0.
 */
package net.bririvex.vwcommon.models;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CameraData extends AbsData {
    private WorldPt3 fCameraLocation;
    private WorldPt3 fCenterVector;
    private WorldPt3 fUpVector;
    private double fFieldOfView;
    private WorldPt fCenterPt;
    private WorldRect fLatBounds;
    private Projection fProjection;
    private double fZoom;
    private double fScale;

    /**
     * The parser must be on the camera element's start tag; fromParser consumes the children and
     * returns at that element's end tag.
     */
    public static CameraData newInstance(XmlPullParser parser) throws IOException, XmlPullParserException {
        CameraData cameraData = new CameraData();
        cameraData.fromParser(parser);
        return cameraData;
    }

    @Override
    protected boolean handleTags(String name, XmlPullParser parser) throws IOException, XmlPullParserException {
        switch (name) {
            case "CameraLocation":
                fCameraLocation = readWorldPt3(parser);
                break;
            case "CenterVector":
                fCenterVector = readWorldPt3(parser);
                break;
            case "UpVector":
                fUpVector = readWorldPt3(parser);
                break;
            case "FieldOfView":
                fFieldOfView = readDouble(parser);
                break;
            case "CenterPt":
                fCenterPt = readWorldPt(parser);
                break;
            case "LatBounds":
                fLatBounds = readWorldRect(parser);
                break;
            case "Projection":
                int nVal = readInt(parser);
                // fromInt returns null for any code outside 0 to 6, so fProjection can end up
                // null.
                fProjection = Projection.fromInt(nVal);
                break;
            case "Zoom":
                fZoom = readDouble(parser);
                break;
            case "Scale":
                fScale = readDouble(parser);
                break;
            default:
                return false;
        }

        return true;
    }

    protected WorldPt readWorldPt(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = readText(parser);
        // For example, "12.5,-3" gives WorldPt(12.5, -3.0). Unlike readDouble there is no fallback
        // to zero: fewer than two parts throws ArrayIndexOutOfBoundsException and a non-numeric
        // part throws NumberFormatException. Extra parts are ignored, and parseDouble trims
        // spaces, so "1, 2" also works.
        String[] strValues = text.split(",");
        return new WorldPt(Double.parseDouble(strValues[0]), Double.parseDouble(strValues[1]));
    }

    protected WorldPt3 readWorldPt3(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = readText(parser);
        String[] strValues = text.split(",");
        // Needs at least three comma-separated numbers, read in x, y, z order; the same exceptions
        // as readWorldPt apply.
        return new WorldPt3(Double.parseDouble(strValues[0]), Double.parseDouble(strValues[1]), Double.parseDouble(strValues[2]));
    }

    protected WorldRect readWorldRect(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = readText(parser);
        String[] strValues = text.split(",");
        // The four values are taken in left, right, top, bottom order, which is not left, top,
        // right, bottom. Fewer than four parts throws.
        return new WorldRect(Double.parseDouble(strValues[0]), Double.parseDouble(strValues[1]), Double.parseDouble(strValues[2]), Double.parseDouble(strValues[3]));
    }

    public WorldPt3 getCameraLocation() {
        return fCameraLocation;
    }

    public WorldPt3 getUpVector() {
        return fUpVector;
    }

    public WorldPt3 getCenterVector() {
        return fCenterVector;
    }

    public WorldPt getCenterPt() {
        return fCenterPt;
    }

    public WorldRect getLatBounds() {
        return fLatBounds;
    }

    public Projection getProjection() {
        return fProjection;
    }

    public double getZoom() {
        return fZoom;
    }

    public double getScale() {
        return fScale;
    }

    public double getFieldOfView() { return fFieldOfView; }

    /**
     * A mutable three-component point whose fields are public and written directly.
     */
    public static class WorldPt3 {
        public double x;
        public double y;
        public double z;

        public WorldPt3(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof WorldPt3)) {
                return false;
            }

            WorldPt3 rhs = (WorldPt3)obj;
            // Compares the components exactly with ==, so values that differ only by rounding are
            // not equal.
            return ((rhs.x == this.x) && (rhs.y == this.y) && (rhs.z == this.z));
        }

        @Override
        public String toString() {
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale. %f
            // prints six decimals, so (1, 2.5, 0) becomes "(1.000000, 2.500000, 0.000000)".
            return String.format(Locale.ENGLISH, "(%f, %f, %f)", x, y, z);
        }
    }

    public static class WorldPt {
        public double x;
        public double y;

        public WorldPt(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof WorldPt)) {
                return false;
            }

            WorldPt rhs = (WorldPt)obj;
            return ((rhs.x == this.x) && (rhs.y == this.y));
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "(%f, %f)", x, y);
        }
    }

    /**
     * The fields are package-private and have no getters here, so code outside this package can
     * only see them through toString.
     */
    public static class WorldRect {
        double left;
        double right;
        double top;
        double bottom;

        public WorldRect(double left, double right, double top, double bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof WorldRect)) {
                return false;
            }

            WorldRect rhs = (WorldRect)obj;
            return ((rhs.left == this.left) && (rhs.right == this.right) && (rhs.top == this.top) && (rhs.bottom == this.bottom));
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "(%f, %f, %f, %f)", left, right, top, bottom);
        }
    }

    /**
     * Each constant carries the integer code used in the Projection tag, from 0 to 6.
     */
    public enum Projection {
        projectionOrthogonal(0),
        projectionPerspective(1),
        projectionCavalierOblique45(2),
        projectionCavalierOblique30(3),
        projectionCabinetOblique45(4),
        projectionCabinetOblique30(5),
        projectionPlan(6);

        private int numVal;
        Projection(int num) { numVal = num; }
        public int getNumVal() { return numVal; }
        /**
         * The map is filled in the static block below, which runs after all constants exist, so
         * every code from 0 to 6 resolves.
         */
        private static final Map<Integer, Projection> intToTypeMap = new HashMap<>();
        static {
            for (Projection type : Projection.values()) {
                intToTypeMap.put(type.numVal, type);
            }
        }

        public static Projection fromInt(int i) {
            return intToTypeMap.get(i);
        }
    }
}

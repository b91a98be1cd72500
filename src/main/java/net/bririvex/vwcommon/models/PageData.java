/*
 * Holds a sheet page parsed from XML: its name, DPI, units and an ordered list of viewports. The
 * viewports support hit testing, and the last one parsed is treated as the top. The static
 * converters map between screen pixels and sheet coordinates in mm. They put the origin at the
 * screen centre and flip y so it points up. They use the class-wide DPI field, which starts at 72,
 * not the DPI parsed for a page.
 */
package net.bririvex.vwcommon.models;

import android.graphics.PointF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.bririvex.vwcommon.utils.MeasureUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PageData extends AbsData {
    public static final float DEFAULT_SHEET_DPI = 72.0f;

    /**
     * Name kept when the XML has no Name tag.
     */
    private String fName = "Unkonwn";
    private float fSheetDPI = DEFAULT_SHEET_DPI;
    private UnitsData fUnits;
    private List<ViewportData> farrViewports;

    /**
     * Used by all three static converters, independently of any page's fSheetDPI.
     */
    private static float DPI = DEFAULT_SHEET_DPI;

    public static PageData newInstance(XmlPullParser parser) throws IOException, XmlPullParserException {
        PageData result = new PageData();
        result.fromParser(parser);
        return result;
    }

    /**
     * Example with w = 200, h = 100 and p = (172, 50): the centred values are (72, 0), and 72 / 72
     * is 1 inch, which inchToMm converts to mm. y is negated so that downward on screen becomes
     * downward-negative on the sheet.
     */
    public static void convertToVWSheetPagePt(PointF p, float w, float h) {
        float vw_x = p.x - w/2.0f;
        float vw_y = p.y - h/2.0f;
        // convert pixel units to mm
        vw_x = MeasureUtils.inchToMm(vw_x / DPI); vw_y = MeasureUtils.inchToMm(-vw_y / DPI);
        p.x = vw_x; p.y = vw_y;
    }

    /**
     * Input pt x, y both in mm; converts it to pixels and de-normalizes it to fit the screen size,
     * then returns it on p.
     */
    public static void convertFromVWSheetPagePt(PointF p, float w, float h) {
        // Exact inverse of convertToVWSheetPagePt: mm to inches, times DPI, then y is negated and
        // both coordinates are shifted back by half the screen size.
        float vw_x = MeasureUtils.mmToInch(p.x);
        float vw_y = MeasureUtils.mmToInch(p.y);
        vw_x *= DPI; vw_y *= DPI;
        vw_x += w/2.0f; vw_y = -vw_y + h/2.0f;
        p.x = vw_x; p.y = vw_y;
    }

    public static void convertFromVWSheetPagePt(float[] points, float w, float h) {
        int i;
        int len;

        len = points.length;
        // Treats the array as x, y pairs. An odd length makes the last iteration read past the end
        // and throw.
        for (i=0; i < len; i+=2) {
            float vw_x = MeasureUtils.mmToInch(points[i]);
            float vw_y = MeasureUtils.mmToInch(points[i+1]);
            vw_x *= DPI; vw_y *= DPI;
            vw_x += w/2.0f; vw_y = -vw_y + h/2.0f;
            points[i] = vw_x; points[i+1] = vw_y;
        }

    }

    private PageData() {

    }

    /**
     * Clears returnViewports and fills it with every viewport containing the point. If no
     * viewports were parsed or the set is null, it returns early and leaves the set untouched, not
     * cleared.
     */
    public void findViewports(PointF point, Set<ViewportData> returnViewports) {
        if ((farrViewports == null) || (returnViewports == null)) {
            return;
        }

        returnViewports.clear();
        for (ViewportData vp : farrViewports) {
            if (vp.containsPoint(point)) {
                returnViewports.add(vp);
            }
        }
    }

    /**
     * Return the top most viewport that contains the specified point.
     * @param point The specified point
     * @return The topmost viewport that contains the specified point or null
     */
    public ViewportData findViewport(PointF point) {
        if (farrViewports == null) {
            return null;
        }

        // Scans from last to first because later-parsed viewports count as being on top, so the
        // first hit is the topmost one.
        for (int i = farrViewports.size() - 1; i >= 0; i--) {
            ViewportData vp = farrViewports.get(i);
            if (vp.containsPoint(point)) {
                return vp;
            }
        }

        return null;
    }

    @Override
    protected boolean handleTags(String name, XmlPullParser parser) throws IOException, XmlPullParserException {
        switch (name) {
            case "Units":
                fUnits =  UnitsData.newInstance(parser);
                break;
            case "Viewport":
                // The list is created only when the first Viewport tag appears, so getViewports
                // returns null for a page without viewports.
                if (farrViewports == null) {
                    farrViewports = new ArrayList<>();
                }
                ViewportData viewport = ViewportData.newInstance(parser);
                farrViewports.add(viewport);
                break;
            case "Name":
                fName = readText(parser);
                break;
            case "DPI":
                // readFloat returns 0 for bad text, which replaces the 72 default.
                fSheetDPI = readFloat(parser);
                break;
            default:
                return false;
        }

        return true;
    }

    public List<ViewportData> getViewports() { return farrViewports; }

    public String getName() {
        return fName;
    }

    public float getDpi() {
        return fSheetDPI;
    }

    public UnitsData getUnits() {
        return fUnits;
    }
}

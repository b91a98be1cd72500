/*
 * Holds a closed polygon parsed from XML and uses it for hit tests, drawing and a size estimate.
 * handleTags appends one VertexData per Vertex tag, in document order. containsPoint, draw and
 * area each walk that list, and the last vertex is treated as joined back to the first.
 */
package net.bririvex.vwcommon.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bririvex.vwcommon.interfaces.IDataDraw;
import net.bririvex.vwcommon.interfaces.IPointConversionHandler;
import net.bririvex.vwcommon.utils.PointMath;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PolyData extends AbsData implements IDataDraw {
	private static final float kContainCheckGap = 1f;
	
	/**
	 * Scratch x,y pair shared by all instances; draw fills it and reads it back within one vertex
	 * step.
	 */
	private static float[] sPoint = new float[2];
	
	private List<VertexData> farrVertices = new ArrayList<>();
	/**
	 * Reused by each draw call of this instance; draw resets it first, so no segments from an
	 * earlier call remain.
	 */
	private Path fPath = new Path();

	private PolyData() {
	}

    public static PolyData newInstance(XmlPullParser aParser) throws IOException, XmlPullParserException {
		PolyData computedDesignLayer = new PolyData();
	    computedDesignLayer.fromParser(aParser);
		return computedDesignLayer;
	}
	    
	@Override
	public boolean containsPoint(PointF aPt) {
		return IsPtOnPoly2D(aPt, kContainCheckGap);
	}
	
	// A point counts as inside when it lies on an edge (within aGap) or the ray crossing count is odd.
    private boolean IsPtOnPoly2D(PointF aPt, float aGap)
	{
        float x = aPt.x;
		float y = aPt.y;
		int c = 0;
        boolean on=false;
		int size = farrVertices.size();
		for (int i = 0; i < size; i++) {
			PointF verti = farrVertices.get(i).getPoint();
            // The last vertex pairs with vertex 0, which closes the polygon for the edge and
            // crossing tests.
            PointF vertj = (i + 1) < size ? farrVertices.get(i + 1).getPoint() : farrVertices.get(0).getPoint();

            if (PointMath.ptOnLine(aPt, verti, vertj, aGap)) {
                on = true;
                break;
            }
			// The half-open span test counts a vertex lying exactly at height y for only one of
			// its two edges. It skips horizontal edges, so the division never has a zero divisor.
			// Example: for the square (0,0),(10,0),(10,10),(0,10) and the point (5,5), the edges
			// at x 10 and x 0 span y 5. Only 5 < 10 holds, so c is 1, which is odd, and the point
			// is inside.
			if (((verti.y <= y && vertj.y > y) || (verti.y > y && vertj.y <= y)) && 
					(x < verti.x + ((double) y - verti.y) / ((double) vertj.y - verti.y) * ((double) vertj.x - verti.x))) 
				c++;
		}
		// An empty vertex list skips the loop, so the result is false.
		return on || ((c & 1) > 0);
	}

	@Override
	protected boolean handleTags(String aTag, XmlPullParser aParser) throws IOException, XmlPullParserException {
		switch(aTag)
		{
		case "Vertex":
			if(null == farrVertices)
			{
				farrVertices = new ArrayList<>();
			}
			farrVertices.add(VertexData.newInstance(aParser));
			return true;
		default: 
			return false;
		}
	}

	@Override
	public void draw(Canvas aCanvas, Matrix aNotRevisedClipVWSheetTransformMtrx, Paint aPaint, IPointConversionHandler aConverter) {
		if(null == farrVertices || farrVertices.size() == 0) return;
		
		fPath.reset();
		boolean first = true;
		
		for(VertexData vd : farrVertices)
		{
			PointF pt = vd.getPoint();
			sPoint[0] = pt.x;
			sPoint[1] = pt.y;
			
			// Each page point goes through the converter first, and the matrix then maps the
			// converted value.
			aConverter.convertFromVWSheetPagePt(sPoint);
			aNotRevisedClipVWSheetTransformMtrx.mapPoints(sPoint);
			
			if (first) {
				fPath.moveTo(sPoint[0], sPoint[1]);
				first = false; 
			}
			fPath.lineTo(sPoint[0], sPoint[1]);
		}

		// close adds the edge from the last vertex back to the first.
		fPath.close();
		aCanvas.drawPath(fPath, aPaint);
	}

	@Override
	public double area() {
		// Returns the area of the axis-aligned bounding box of the vertices, not the enclosed
		// polygon area. get(0) requires at least one vertex.
		PointF pt = farrVertices.get(0).getPoint();
				
		double minX = pt.x;
		double minY = pt.y;
		double maxX = pt.x;
		double maxY = pt.y;

		for(VertexData vd : farrVertices)
		{
			pt = vd.getPoint();
			minX = Math.min(pt.x, minX);
			minY = Math.min(pt.y, minY);
			maxX = Math.max(pt.x, maxX);
			maxY = Math.max(pt.y, maxY);
		}
		
		return (maxX - minX) * (maxY - minY);
	}

	public List<VertexData> getVertices() {
		return farrVertices;
	}
}

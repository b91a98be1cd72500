/*
 * Contract for drawable shapes: draw to a canvas with a camera matrix, hit-test a page point and
 * report area.
 */
package net.bririvex.vwcommon.interfaces;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

public interface IDataDraw {
    void draw(Canvas c, Matrix cameraMatrix, Paint paint, IPointConversionHandler pointConversionHandler);

    boolean containsPoint(PointF vwPagePt);

    double area();

}

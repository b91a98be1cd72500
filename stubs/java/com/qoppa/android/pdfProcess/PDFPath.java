// Stand-in for the commercial PDF library's path (com.qoppa.android.pdfProcess.PDFPath): a polyline in
// page display coordinates (origin top left) for a page of the given height.
package com.qoppa.android.pdfProcess;

import java.util.ArrayList;
import java.util.List;

public class PDFPath {
    final float fPageHeight;
    /** Each entry: {x, y, 1 for moveTo or 0 for lineTo}. */
    final List<float[]> fSegments = new ArrayList<>();

    public PDFPath(float pageHeight) {
        fPageHeight = pageHeight;
    }

    public void moveTo(float x, float y) {
        fSegments.add(new float[]{x, y, 1});
    }

    public void lineTo(float x, float y) {
        fSegments.add(new float[]{x, y, 0});
    }
}

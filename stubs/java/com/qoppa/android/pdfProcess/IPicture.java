// Stand-in for the commercial PDF library's page picture (com.qoppa.android.pdfProcess.IPicture):
// draws a page at its display size (one unit per point) into an Android canvas.
package com.qoppa.android.pdfProcess;

import android.graphics.Canvas;

public interface IPicture {
    void draw(Canvas canvas);
}

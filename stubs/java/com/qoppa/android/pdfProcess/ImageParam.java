// Stand-in for the commercial PDF library's image parameters (com.qoppa.android.pdfProcess.ImageParam):
// images are always stored losslessly by the stand-in, so the values are only kept.
package com.qoppa.android.pdfProcess;

public class ImageParam {
    private final int fCompression;
    private final float fQuality;

    public ImageParam(int compression, float quality) {
        fCompression = compression;
        fQuality = quality;
    }
}

// Stand-in for the commercial PDF library's standard-font holder (com.qoppa.android.pdfViewer.fonts.StandardFontTF):
// the app hands it its AssetManager before opening documents; the stand-in reads the PDF package's
// font metrics and glyph lists from there (they ship as assets of the pdfbox-android AAR).
package com.qoppa.android.pdfViewer.fonts;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

public class StandardFontTF {
    public static AssetManager mAssetMgr;

    /** Gives the PDF package the assets it loads fonts from, once an AssetManager is known. */
    public static synchronized void ensureResources() {
        if (PDFBoxResourceLoader.isReady() || mAssetMgr == null) return;
        final AssetManager assets = mAssetMgr;
        PDFBoxResourceLoader.init(new ContextWrapper(null) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
    }
}

/*
 * Pairs a View, which receives bitmaps and reports save and job results, with a Presenter that
 * captures a SurfaceView and exports a measurement into a chosen folder.
 */
package net.bririvex.measuring.viewmeasure

import android.graphics.Bitmap
import android.view.SurfaceView

interface ViewMeasureContract {

    interface View {
        fun exportBitmap(bitmap: Bitmap)
        fun onBitmapSaved(fileName: String)
        fun onPdfSaved(fileName: String)
        fun showFileSaveFailed()
        fun showJobErrorToast()
        fun onJobSubmitted()
    }

    interface Presenter {
        fun createBitmap(surfaceView: SurfaceView?)
        /**
         * Only photo export takes a bitmap, and it may be null. PDF and Vwx export work from the
         * measurement path alone.
         */
        fun exportMeasurementAsPhoto(
            measurementPath: String,
            bitmap: Bitmap?,
            selectedFolderResourceUri: String
        )

        fun exportMeasurementAsPdf(
            measurementPath: String,
            selectedFolderResourceUri: String
        )
        fun exportMeasurementAsVwx(
            measurementPath: String,
            selectedFolderResourceUri: String
        )
    }
}

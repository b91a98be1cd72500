/*
 * Exports a saved measurement as VWX, PDF or JPEG through ResourceProvider and reports each
 * outcome to the view: success through the first subscribe callback and failure through the
 * second. createBitmap supplies the image for photo export indirectly, copying a SurfaceView's
 * pixels asynchronously and delivering the bitmap to view.exportBitmap rather than returning it.
 */
package net.bririvex.measuring.viewmeasure

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import androidx.annotation.RequiresApi
import java.io.File
import java.io.FileNotFoundException
import net.bririvex.measuring.bridge.ResourceProvider
import net.bririvex.measuring.composeNewFileName

class ViewMeasurePresenter(private val view : ViewMeasureContract.View) : ViewMeasureContract.Presenter
{
    override fun exportMeasurementAsVwx(measurementPath: String, selectedFolderResourceUri: String) {
        val measurementFile = File(measurementPath)
        // The existence check runs before any export starts, so a missing file reaches the caller
        // as an exception rather than through showJobErrorToast.
        if (!measurementFile.exists()) {
            throw FileNotFoundException("File with measurement does not exist on the path $measurementPath")
        }
        ResourceProvider.exportMeasurementAsVwx(measurementFile, selectedFolderResourceUri).subscribe({
            view.onJobSubmitted()
        }, {
            view.showJobErrorToast()
        })
    }

    override fun exportMeasurementAsPdf(measurementPath: String, selectedFolderResourceUri: String) {
        // The same derived name is both the export target and the value onPdfSaved receives.
        val newSaveFileName = composeNewFileName(measurementPath, "pdf")
        ResourceProvider.exportMeasurementAsPdf(newSaveFileName, measurementPath, selectedFolderResourceUri).subscribe({
            view.onPdfSaved(newSaveFileName)
        }, {
            view.showFileSaveFailed()
        })
    }

    override fun exportMeasurementAsPhoto(measurementPath: String,
                                          bitmap: Bitmap?,
                                          selectedFolderResourceUri: String) {
        // A null bitmap ends the call with no view callback at all, neither success nor failure.
        bitmap ?: return
        val newSaveFileName = composeNewFileName(measurementPath, "jpg")

        ResourceProvider.exportMeasurementAsPhoto(newSaveFileName, bitmap, selectedFolderResourceUri)
                .subscribe({
                    view.onBitmapSaved(newSaveFileName)
                }, {
                    view.showFileSaveFailed()
                })
    }

    /** Copies the surface's pixels into a new bitmap and hands it to the view for export. **/
    @RequiresApi(Build.VERSION_CODES.O)
    override fun createBitmap(surfaceView: SurfaceView?) {
        surfaceView ?: return

        // The bitmap is sized to the surface's current dimensions, and Bitmap.createBitmap throws
        // if the surface has not been laid out and its width or height is zero.
        val bitmap = Bitmap.createBitmap(surfaceView.width,
                surfaceView.height,
                Bitmap.Config.ARGB_8888)

        val reqSuccess = PixelCopy.OnPixelCopyFinishedListener { copyResult ->
            handlePixelCopy(copyResult, bitmap)
        }

        // The callback is posted on the main looper, so handlePixelCopy and view.exportBitmap run
        // on the UI thread.
        PixelCopy.request(surfaceView, bitmap, reqSuccess, Handler(Looper.getMainLooper()))
    }

    private fun handlePixelCopy(copyResult: Int, bitmap: Bitmap){
        // Any result other than SUCCESS is dropped without notifying the view.
        if(copyResult == PixelCopy.SUCCESS){
            view.exportBitmap(bitmap)
        }
    }
}

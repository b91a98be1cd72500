package net.bririvex.ar.screencapture

import android.graphics.Bitmap
import android.util.Log
import net.bririvex.genericutils.createDirectoryIfNeeded
import java.io.File
import java.io.FileOutputStream

/**
 * Saves a bitmap of currently displayed rendering from AR Sceneform View to a PNG file
 *
 * @property bitmap
 * Bitmap of a current rendering from Ar Sceneform View
 * @property fileDetails
 * Object holding details about location of a new file
 */
class ArScreenshot(
    private val bitmap: Bitmap,
    private val fileDetails: FileDetails
) {

    fun saveToDevice(): File =
        saveBitmapToDevice(bitmap, fileDetails.file)

    private fun saveBitmapToDevice(bitmap: Bitmap, file: File): File {
        createDirectoryIfNeeded(file.parentFile)
        try {
            // use closes the stream even when compress throws. For PNG the quality argument of 100
            // is ignored, since PNG is lossless.
            FileOutputStream(file).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            }
        } catch (e: Exception) {
            // Failures are logged, the incomplete file is removed and the exception is passed
            // on to the caller.
            Log.e("Screenshot", "An exception while taking a screenshot occurred.", e)
            e.printStackTrace()
            file.delete()
            throw e
        }
        return file
    }
}

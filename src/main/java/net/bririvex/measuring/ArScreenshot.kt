/*
 * Saves a bitmap as a quality-100 JPEG named after modelName inside currentFolderPath, creating
 * the folder if needed. It then drops an empty .nomedia file there so the Android media scanner
 * skips the folder. Errors while writing the image are printed and swallowed, so saveToDevice
 * returns normally.
 */
package net.bririvex.measuring

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

class ArScreenshot(
    private val bitmap: Bitmap,
    private val currentFolderPath: String,
    private val modelName: String) {


  fun saveToDevice() {
    // For example, modelName "kitchen" gives "kitchen.jpg"; an existing file of that name is
    // overwritten.
    val fileName = "$modelName.jpg"
    saveBitmapToDevice(bitmap, currentFolderPath, fileName)
    createNoMediaFile()
  }

  private fun createNoMediaFile() {
    // createNewFile returns false when the file already exists, so repeated saves need no check.
    File(currentFolderPath, ".nomedia").createNewFile()
  }

  private fun saveBitmapToDevice(
    bitmap: Bitmap,
    path: String,
    fileName: String
  ) {
    val file = File(path, fileName)

    val parentFile = file.parentFile
    if (!parentFile.exists()) {
      // mkdirs also creates any missing ancestor folders.
      parentFile.mkdirs()
    }

    try {
      // use closes the stream even if compress throws.
      FileOutputStream(file).use { fos ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}

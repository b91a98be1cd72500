package net.bririvex.ar.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.reactivex.Completable
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

class TextureResizer(private val dirPath: String) {
    fun resizeTextures(): Completable {
        // The action runs on whatever scheduler the subscriber chooses, and each matching file is
        // overwritten in place.
        return Completable.fromAction {
            File(dirPath).listFiles()
                .filter { it.path.endsWith(TEXTURE_EXT) && it.length() > FILE_SIZE_THRESHOLD }
                .forEach {
                    resizeBitmap(it.path)
                }

        }
    }



    private fun resizeBitmap(
        bitmapPath: String,
        targetW: Int = MAX_DIMENSION,
        targetH: Int = MAX_DIMENSION

    ) {

        // Get the dimensions of the bitmap
        val bmOptions = BitmapFactory.Options().apply {
            // With this flag set, decoding returns no bitmap and only fills outWidth and
            // outHeight, so the size is read without allocating pixels.
            inJustDecodeBounds = true

            BitmapFactory.decodeFile(bitmapPath, this)

            val photoW: Int = outWidth
            val photoH: Int = outHeight

            // Determine how much to scale down the image

            inSampleSize = when {
                // Example: an 8192x6000 image with a 4096 target gives max(2, 2) = 2, so it
                // decodes at 4096x3000. The factor is rounded up to a power of two, as the decoder
                // rounds other values down.
                photoH <= targetH && photoW <= targetW || targetW <= 0 && targetH <= 0 -> 1
                else -> Integer.highestOneBit(max((photoW + targetW - 1) / targetW, (photoH + targetH - 1) / targetH) - 1) shl 1
            }

            // Decode the image file into a Bitmap
            inJustDecodeBounds = false
            inPurgeable = true
        }
        val bitmap = BitmapFactory.decodeFile(bitmapPath, bmOptions)

        // Opening the stream truncates the file, so it is opened only after decoding has finished.
        FileOutputStream(bitmapPath).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
    }


}

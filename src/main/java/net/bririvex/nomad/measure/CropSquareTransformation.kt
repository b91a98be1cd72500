package net.bririvex.nomad.measure

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/**
 * Crops a thumbnail to the square at its centre, so measurement thumbnails line up in the list.
 */
class CropSquareTransformation : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        if (square != source) {
            source.recycle()
        }
        return square
    }

    override fun key(): String = "CropSquareTransformation"
}

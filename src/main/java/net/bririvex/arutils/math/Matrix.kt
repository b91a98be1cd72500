/*
 * Logs and transposes Sceneform matrices held as 16-float arrays. transposed leaves the receiver
 * unchanged by building a new Matrix from a copy of the data and transposing that.
 */
package net.bririvex.arutils.math

import android.util.Log
import com.google.ar.sceneform.math.Matrix

/**
 * Writes a header with the matrix's toString, then four values per line at warn level.
 */
inline fun Matrix.print() {
  val data = data.toList()
  Log.w("Matrix", " ----------------- $this ----------------- ")
  Log.w("Matrix", data.subList(0, 4).joinToString())
  Log.w("Matrix", data.subList(4, 8).joinToString())
  Log.w("Matrix", data.subList(8, 12).joinToString())
  Log.w("Matrix", data.drop(12).joinToString())
}

inline fun Matrix.transposed() = data.copyOf().let(::Matrix).apply {
  transpose()
}

inline fun Matrix.transpose() {
  // The snapshot is needed because later swaps read entries that earlier sets have already
  // overwritten; entries 0, 5, 10 and 15 stay in place.
  val tempData = data.copyOf()
  data.apply {
    set(1, tempData[4])
    set(2, tempData[8])
    set(3, tempData[12])
    set(4, tempData[1])
    set(6, tempData[9])
    set(7, tempData[13])
    set(8, tempData[2])
    set(9, tempData[6])
    set(11, tempData[14])
    set(12, tempData[3])
    set(13, tempData[7])
    set(14, tempData[11])
  }
}

/*
 * Compile-time constants shared across the measuring package: string keys and labels, plus numeric
 * tuning values. Because they are const, their values are inlined into every caller.
 */
package net.bririvex.measuring

object Constants {
  const val measurementPathExtra = "measurementPath"
  const val measurementUnitExtra = "measurementUnit"
  const val isUserVss = "isUserVss"
  const val PDF_SUFFIX = "pdf"
  const val JPG_SUFFIX = "jpg"
  const val SEGMENT_TYPE_DOOR = "door"
  const val SEGMENT_TYPE_WALL = "wall"
  const val SEGMENT_TYPE_OPENING = "opening"
  const val SEGMENT_TYPE_POLYLINE = "polyline"
  const val DELETED_FILE_INDEX_KEY = "DeletedFileIndex"
  const val DELETED_FILE_KEY = "DeletedFile"
  const val FILE_TO_BE_UPLOADED_KEY = "fileToBeUploaded"

  /**
   * The values from here on use the f suffix and so are Float, except defaultLabelHeight, which is
   * Int.
   */
  const val targetSize = 0.15f
  const val dotRadius = 0.005f
  const val segmentRadius = 0.002f
  const val alphaMax = 1f
  const val alphaMid = 0.5f
  const val minDiameter = 0.6f
  const val defaultLabelHeight = 20
  const val snappingThreshold = 0.04f

  const val zoomLabelsTolerance = 0.3f

  /**
   * This is a Double literal, unlike the Float values above, so comparing it with Float values
   * needs a conversion.
   */
  const val SNAP_TOLERANCE = 0.2

  const val WALL_NODE_TAG = "wall"
}

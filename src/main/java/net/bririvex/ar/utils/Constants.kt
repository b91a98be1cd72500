/*
 * Shared string constants: map keys, an intent extra name, dotless file suffixes and a screenshots
 * path segment.
 */
package net.bririvex.ar.utils

const val CLASSES_KEY: String = "classes"

const val FILEPATH_INTENT_EXTRA = "filePath"

const val JPG_SUFFIX = "jpg"

const val MP4_SUFFIX = "mp4"

const val LAYERS_KEY = "layers"

const val SCREENSHOTS_SUFFIX = "/Screenshots"

/*
 * Carries only the local file path needed to open a panorama view.
 */
package net.bririvex.nomad.filelist

data class PanoramaFileViewIntentData(val localFilePath: String) : FileViewIntentData()

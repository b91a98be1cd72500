package net.bririvex.nomad.filelist

/**
 * Used for VGX files
 */
data class VgxFileViewIntentData(
    val fileName: String,
    val localFilePath: String,
    val viewer: VgxFileViewerType
) : FileViewIntentData()

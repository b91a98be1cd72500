package net.bririvex.nomad.filelist

/**
 * Used for VWG files
 */
data class VwgFileViewIntentData(val fileName: String, val localFilePath: String) :
    FileViewIntentData()

/*
 * Holds the display name and local path for opening a non-PDF file.
 */
package net.bririvex.nomad.filelist

data class NonPdfFileViewIntentData(
        val fileName: String,
        val localFilePath: String
) : FileViewIntentData()

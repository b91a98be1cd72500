/*
 * Carries the file's info; editing is allowed unless the caller passes false.
 */
package net.bririvex.nomad.filelist

import net.bririvex.nomad.data.FileInfo

data class PdfFileViewIntentData(
        val fileInfo: FileInfo,
        val isEditingAllowed: Boolean = true
) : FileViewIntentData()

/*
 * Carries a local file path as one kind of file-view intent data.
 */
package net.bririvex.nomad.filelist

data class ArFileViewIntentData(val localFilePath: String) : FileViewIntentData()

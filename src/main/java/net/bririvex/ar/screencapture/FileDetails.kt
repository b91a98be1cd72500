package net.bririvex.ar.screencapture

import java.io.File

/**
 * Object holding details about location of a new file
 *
 * @property file Reference to a file in the system, that will be used to create a new screenshot,
 * or new video recording. If [file] does not point to an existing file, a new one will
 * be created automatically
 * @property currentFolderPath folder in the system, that images or videos
 * will be saved to
 */
data class FileDetails(val file: File, val currentFolderPath: String)

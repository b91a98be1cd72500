/*
 * Immutable tree node describing a directory's name, location, validity and nested subdirectories.
 */
package net.bririvex.folderchooser.model

data class DirectoryData(
	val directoryName: String,
	val uri: String,
	val relativePath: String,
	val subdirectories: List<DirectoryData>,
	val isNameValid: Boolean,
	val isMounted: Boolean = false
)

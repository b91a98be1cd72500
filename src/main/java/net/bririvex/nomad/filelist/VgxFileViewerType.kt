/*
 * Chooses between two viewers, AR or VGM, for a VGX file.
 */
package net.bririvex.nomad.filelist

enum class VgxFileViewerType { AR, VGM }

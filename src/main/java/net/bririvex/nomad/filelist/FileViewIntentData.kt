/*
 * Sealed root for the data needed to open a file in a viewer.
 */
package net.bririvex.nomad.filelist

sealed class FileViewIntentData

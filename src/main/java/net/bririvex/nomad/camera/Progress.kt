/*
 * Spinner state carrying an integer progress, zero by default.
 */
package net.bririvex.nomad.camera

data class Progress(val progress: Int = 0) : ProgressSpinnerUIState()

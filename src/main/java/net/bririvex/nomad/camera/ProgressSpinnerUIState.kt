/*
 * Sealed base for spinner UI states such as Progress and Saving.
 */
package net.bririvex.nomad.camera

sealed class ProgressSpinnerUIState

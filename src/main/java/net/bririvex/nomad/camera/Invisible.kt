/*
 * Spinner state with nothing shown; the burst-mode stream starts here and returns here on release.
 */
package net.bririvex.nomad.camera

object Invisible : ProgressSpinnerUIState()

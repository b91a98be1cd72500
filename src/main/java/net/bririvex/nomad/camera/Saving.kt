/*
 * Stateless singleton spinner state, with no progress value.
 */
package net.bririvex.nomad.camera

object Saving : ProgressSpinnerUIState()

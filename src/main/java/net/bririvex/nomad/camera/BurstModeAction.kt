/*
 * Lists the click and capture events that drive the burst-mode spinner state.
 */
package net.bririvex.nomad.camera

enum class BurstModeAction { LONG_PRESSED, PRESSED, RELEASED, TAKING_PICTURE, IGNORED, PICTURE_TAKEN }

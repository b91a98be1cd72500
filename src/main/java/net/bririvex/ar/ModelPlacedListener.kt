/*
 * Callback contract for reporting that a model has been placed.
 */
package net.bririvex.ar

interface ModelPlacedListener {
    fun showModelPlaced()
}

/*
 * Callback that receives a changed scale value as a Float.
 */
package net.bririvex.ar

interface ScaleChangedListener {
    fun showScaleChanged(scale: Float)
}

/*
 * Receives the complete list of CustomData records once they are read.
 */
package net.bririvex.ar.vgx

interface OnCustomDataReadListener {
    fun onCustomDataRead(customData: List<CustomData>)
}

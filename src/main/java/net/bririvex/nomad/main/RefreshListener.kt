/*
 * A single callback for anything that can be asked to reload its content.
 */
package net.bririvex.nomad.main

internal interface RefreshListener {
    fun onRefresh()
}

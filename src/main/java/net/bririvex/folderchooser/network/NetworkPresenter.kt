/*
 * Contract exposing observable connectivity plus hooks the view calls on activation changes.
 */
package net.bririvex.folderchooser.network

import androidx.lifecycle.LiveData

interface NetworkPresenter {
    val connectivityState: LiveData<ConnectivityState>

    fun onViewActive()

    fun onViewInactive()
}

/*
 * Adds connectivity tracking to the folder chooser presenter. onViewActive starts NetworkState
 * monitoring, registers this object as a consumer and seeds connectivityState. The switch
 * callbacks then update that state, and onViewInactive unregisters the consumer.
 */
package net.bririvex.folderchooser.presenter

import androidx.lifecycle.MutableLiveData

import net.bririvex.folderchooser.network.ConnectivityState
import net.bririvex.folderchooser.network.NetworkPresenter
import net.bririvex.genericutils.connectivity.ConnectivityChangesConsumer
import net.bririvex.genericutils.connectivity.NetworkState

class FolderChooserViewModelNetwork : FolderChooserViewModel(), ConnectivityChangesConsumer, NetworkPresenter {
    override val connectivityState: MutableLiveData<ConnectivityState> = MutableLiveData()

    override fun onViewActive() {
        listenForNetworkChanges()
    }

    override fun onViewInactive() {
        NetworkState.removeConsumer(this)
    }

    private fun listenForNetworkChanges() {
        NetworkState.startMonitoring()
        NetworkState.addConsumer(this)
        // Seeded from the current state so observers get a value without waiting for a callback.
        connectivityState.value = if (NetworkState.isOnline()) ConnectivityState.ONLINE else ConnectivityState.OFFLINE
    }

    override fun switchToOnline() {
        connectivityState.value = ConnectivityState.ONLINE
    }

    override fun switchToOffline() {
        connectivityState.value = ConnectivityState.OFFLINE
    }
}

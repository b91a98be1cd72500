/*
 * Links NetworkState to a view's lifecycle: onViewActive starts monitoring and registers the
 * consumer, and onViewInactive only unregisters that consumer.
 */
package net.bririvex.nomad.account

import net.bririvex.genericutils.connectivity.ConnectivityChangesConsumer
import net.bririvex.genericutils.connectivity.NetworkState

class ConnectivityComponent(private val consumer: ConnectivityChangesConsumer)
    : AccountContracts.BasePresenter {

    override fun onViewInactive() {
        NetworkState.removeConsumer(consumer)
    }

    override fun onViewActive() {
        NetworkState.startMonitoring()
        NetworkState.addConsumer(consumer)
    }
}

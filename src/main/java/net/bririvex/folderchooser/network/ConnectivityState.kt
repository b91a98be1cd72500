/*
 * Two-valued network status that the network folder chooser observes and reacts to.
 */
package net.bririvex.folderchooser.network

enum class ConnectivityState {
	ONLINE,
	OFFLINE
}

/*
 * Process-wide singleton that owns one ConnectivityListenerImpl and keeps the last known online
 * flag. It passes each change on to registered consumers, which it holds only through weak
 * references. The flag stays false until startMonitoring has run and the first event has arrived.
 * addConsumer immediately replays the current state to the newly added consumer.
 */
package net.bririvex.genericutils.connectivity

import java.lang.ref.WeakReference

object NetworkState {

  private var isOnline = false
  /**
   * Weak references keep registration from holding consumers in memory. Cleared entries are
   * skipped by mapNotNull but remain in the list.
   */
  private val connectivityChangesConsumers = mutableListOf<WeakReference<ConnectivityChangesConsumer>>()

  fun isOnline() = isOnline

  /**
   * The flag is set before consumers are notified, so a consumer that calls isOnline() inside its
   * callback sees the new value.
   */
  private val connectivityListener = ConnectivityListenerImpl(object : ConnectivityChangesConsumer {
    override fun switchToOnline() {
      isOnline = true
      connectivityChangesConsumers.mapNotNull { it.get() }.forEach { it.switchToOnline() }
    }

    override fun switchToOffline() {
      isOnline = false
      connectivityChangesConsumers.mapNotNull { it.get() }.forEach { it.switchToOffline() }
    }
  })

  fun isMonitoring() = connectivityListener.isActive()

  fun startMonitoring() {
    if (!isMonitoring()) {
      connectivityListener.subscribeForConnectivityChanges()
    }
  }

  fun stopMonitoring() {
    connectivityListener.clear()
  }

  fun addConsumer(consumer: ConnectivityChangesConsumer) {
    // Matching uses equals on live referents. A duplicate is not stored again, but it still
    // receives the replayed state on the next line.
    val alreadyAdded = connectivityChangesConsumers.any { it.get() == consumer }
    if (!alreadyAdded) connectivityChangesConsumers.add(WeakReference(consumer))
    if (isOnline) consumer.switchToOnline() else consumer.switchToOffline()
  }

  fun removeConsumer(consumer: ConnectivityChangesConsumer) {
    // Only the first match is removed; because addConsumer prevents duplicates, there is at most
    // one.
    val indexToRemove = connectivityChangesConsumers.indexOfFirst { it.get() == consumer }
    if (indexToRemove != -1) {
      connectivityChangesConsumers.removeAt(indexToRemove)
    }
  }
}

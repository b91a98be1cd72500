/*
 * Callback contract through which code is told that internet connectivity became available or was
 * lost.
 */
package net.bririvex.genericutils.connectivity

interface ConnectivityChangesConsumer {
  fun switchToOnline()
  fun switchToOffline()
}

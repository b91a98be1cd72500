/*
 * Contract for an object that watches connectivity: start watching, ask whether watching is live,
 * and stop it.
 */
package net.bririvex.genericutils.connectivity

interface ConnectivityListener {
  fun isActive(): Boolean
  fun subscribeForConnectivityChanges()
  fun clear()
}

/*
 * DataState singleton carrying no data; all references share one instance.
 */
package net.bririvex.nomad.shared.data

object FetchingNextBatch : DataState()

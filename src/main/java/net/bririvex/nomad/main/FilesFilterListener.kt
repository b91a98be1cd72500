/*
 * Receives filtered results together with the filter string that produced them.
 */
package net.bririvex.nomad.main

interface FilesFilterListener<in T> {
    fun refreshListWithResults(results: List<T>, filter: String)
}

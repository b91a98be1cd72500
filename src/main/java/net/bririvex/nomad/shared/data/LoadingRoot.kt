/*
 * DataState singleton that AssetsData uses as its default state when none is given.
 */
package net.bririvex.nomad.shared.data

object LoadingRoot : DataState()

/*
 * Sealed base for the field-less singleton states in this package, such as LoadingRoot.
 */
package net.bririvex.nomad.shared.data

sealed class DataState

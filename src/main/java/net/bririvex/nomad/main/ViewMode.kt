/*
 * Defines the two view modes, LIST and GRID, as a plain enum.
 */
package net.bririvex.nomad.main

enum class ViewMode { LIST, GRID }

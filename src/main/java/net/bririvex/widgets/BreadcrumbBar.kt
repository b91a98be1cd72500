/*
 * Declares the shared constant ROOT_INDEX with the value -1.
 */
package net.bririvex.widgets

const val ROOT_INDEX = -1

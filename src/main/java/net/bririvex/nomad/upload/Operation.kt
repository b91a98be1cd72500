/*
 * Two kinds of change: adding or removing.
 */
package net.bririvex.nomad.upload

enum class Operation {
    ADD, REMOVE
}

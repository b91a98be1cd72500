/*
 * Marker interface with no members, so implementers only declare their role.
 */
package net.bririvex.measuring.ar.base

interface View {
}

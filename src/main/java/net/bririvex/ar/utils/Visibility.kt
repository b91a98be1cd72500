/*
 * Three named display states; the enum carries no behaviour.
 */
package net.bririvex.ar.utils

enum class Visibility {
    VISIBLE,
    INVISIBLE,
    GRAY
}

/*
 * Selects which plane facing directions the PlaneUtils checks accept.
 */
package net.bririvex.measuring.utils

enum class PlaneMode {
    HORIZONTAL_UPWARD,
    HORIZONTAL_DOWNWARD,
    HORIZONTAL_AND_VERTICAL
}

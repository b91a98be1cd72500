/*
 * Records which color picker is open, foreground or background, or that it was submitted.
 */
package net.bririvex.nomad

enum class ColorPickerDialogState {
    OPENED_FG,
    OPENED_BG,
    SUBMITTED
}

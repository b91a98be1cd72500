/*
 * The three states of a panel: open, closed, or mid-animation between the two.
 */
package net.bririvex.nomad.pdfviewer

enum class PanelState {
    OPENED,
    CLOSED,
    ANIMATING
}

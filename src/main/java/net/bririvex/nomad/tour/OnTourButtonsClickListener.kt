/*
 * Callbacks for a tour's primary and secondary action buttons.
 */
package net.bririvex.nomad.tour

interface OnTourButtonsClickListener {
    fun onPrimaryActionButtonClicked()
    fun onSecondaryActionButtonClicked()
}

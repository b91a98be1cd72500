/*
 * Callback that is handed two actions, one showing the full model and one showing a reduced model.
 */
package net.bririvex.ar

interface OnTooManyObjectsListener {
    fun showTooManyObjectsDialog(showFullModelAction: () -> Unit, showReducedModelAction: () -> Unit)
}

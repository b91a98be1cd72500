/*
 * Bundles the save and dismiss callbacks, the target folder and the dismiss-button flag.
 */
package net.bririvex.widgets.dialogs

data class ViewState(
    val onSaveAction: ((String) -> Unit),
    val onDismissAction: () -> Unit,
    val currentFolder: String,
    val shouldHaveDismissButton: Boolean,
    val defaultName: String = ""
)

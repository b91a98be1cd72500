/*
 * UI actions for the files screen; one carries a model submitted for deletion.
 */
package net.bririvex.nomad.main

sealed class FilesUiAction {
    data class ShowSubmittedForDeleteToast<T>(val deletedModel: T) : FilesUiAction()
}

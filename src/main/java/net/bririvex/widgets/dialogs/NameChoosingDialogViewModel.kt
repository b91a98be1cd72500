/*
 * Keeps the dialog's ViewState in LiveData. The host sets it here, and the dialog observes it
 * through the same activity-scoped instance.
 */
package net.bririvex.widgets.dialogs

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class NameChoosingDialogViewModel : ViewModel() {

    val viewState = MutableLiveData<ViewState>()

    @JvmOverloads
    fun setViewState(onSaveAction: (String) -> Unit, onDismissAction: () -> Unit, currentFolder: String, shouldHaveDismissButton: Boolean, defaultName: String = "") {
        viewState.value = ViewState(onSaveAction, onDismissAction, currentFolder, shouldHaveDismissButton, defaultName)
    }
}

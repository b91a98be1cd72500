/*
 * Callbacks for the create-folder dialog; the confirm hook defaults to doing nothing, so only
 * folderExists must be implemented.
 */
package net.bririvex.nomad.data.dialogs

import android.os.Bundle

interface CreateFolderInteractor {
    fun onPositiveCreateFolderDialogClicked(
        folderName: String,
        currentFolder: String,
        args: Bundle
    ) { }
    fun folderExists(parentFolder: String, folderName: CharSequence): Boolean
}

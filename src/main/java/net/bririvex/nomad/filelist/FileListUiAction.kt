/*
 * Sealed set of file list screen events. Only the refresh-completed event carries data, the
 * refresh state, and the rest are singleton objects compared by identity.
 */
package net.bririvex.nomad.filelist

import net.bririvex.nomad.data.FileManager

sealed class FileListUiAction {
    object ShowCurrentFolderRefreshingAction : FileListUiAction()

    data class OnRefreshCompletedAction(val state: FileManager.REFRESH_STATE) : FileListUiAction()

    object OnRefreshFailedAction : FileListUiAction()
    object OnFullRefreshFailedAction : FileListUiAction()
    object ShowStorageAccessRevokedDialog : FileListUiAction()
    object ShowLoadFilesInProgress : FileListUiAction()

    object UpdateScreenForDirectoryChange : FileListUiAction()
}

/*
 * Groups the view and presenter interfaces for the file list screen as nested contracts, with no
 * behavior of their own. The file list presenter combines the base presenter with the download
 * presenter, and the file list view extends the notification-events view. The upload presenter
 * stands alone and does not extend the base presenter.
 */
package net.bririvex.nomad.filelist

import net.bririvex.nomad.BasePresenter
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.Errors
import net.bririvex.nomad.data.download.PendingSyncItem

interface FileListContracts {

    interface FileListContract {
        interface View : NotificationEventsContract.View
        interface Presenter : BasePresenter, DownloadFileContract.Presenter
    }

    interface FileListUploadContract {

        interface Presenter {
            fun stopService()
            fun uploadPendingFiles(userName: String)
            fun handleUnuploadedOnDelete(pathToNamePairs: List<Pair<String, String>>): List<Pair<String, String>>
        }

    }

    interface DownloadFileContract {

        /**
         * T is the type of the downloaded file handed to openDownloadedFile, so each implementing
         * view picks its own file representation.
         */
        interface View<T> {
            fun openDownloadedFile(downloadedFile: T)
            fun showProgressSpinner()
            fun hideProgressSpinner()
            fun refreshCurrentFolder()
            fun handleUploadServiceUpdate()
            fun showStorageAccessRevokeDialog(e: Errors.HttpClientErrorException)
            fun showToastFilesAlreadySynced()
            fun getPendingItems(): List<PendingSyncItem>
            fun clearBlockedState()
            fun clearPendingSyncItems()
        }

        interface Presenter : BasePresenter {
            /**
             * itemIndex defaults to -1 when the caller passes no list position.
             */
            fun downloadFile(fileInfo: FileInfo, itemIndex: Int = -1)
            fun downloadFiles(items: List<FileInfo>)
            fun enableDownloadEventReceivers()
            fun disableDownloadEventReceivers()
            fun cancelDownloads()
            fun isDownloadRunning(): Boolean
            fun resumePendingSync()
        }
    }

    interface NotificationEventsContract {

        interface View {
            fun refreshListOnItemChange(folderPrefix: String)
            fun refreshThumbnail(fileInfo: FileInfo)
        }

        interface Presenter : BasePresenter
    }
}

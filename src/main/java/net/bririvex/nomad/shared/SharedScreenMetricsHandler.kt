/*
 * Turns user actions on the shared files screen into analytics events, with each method sending
 * fixed keys through MetricsEventHandler. Counts and storage types choose the keys. A single item
 * usually adds a second context-menu key, while more items send a multiple-files key. The class
 * holds no state, so a new instance can be created for each call, as SharedDownloadController
 * does.
 */
package net.bririvex.nomad.shared

import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.utils.ContentStorageType

class SharedScreenMetricsHandler {

    fun trackShare(sharedFilesCount: Int,
                   isSharedLink: Boolean) {

        val shareButtonMetricsKey = if (isSharedLink) {
            "share_link_button_clicked_one_file"
        } else {
            "share_button_clicked_one_file"
        }
        val multipleShareButtonKey = if (isSharedLink) {
            "share_link_button_clicked_multiple_files"
        } else {
            "share_button_clicked_multiple_files"
        }

        when {
            // Exactly one file sends the one-file key plus a context-menu key. Any other count,
            // including zero or a negative number, sends the multiple-files key.
            sharedFilesCount == 1 -> {
                MetricsEventHandler.trackUserActionFileList(shareButtonMetricsKey)

                if (isSharedLink) {
                    MetricsEventHandler.trackUserActionFileList("share_link_clicked_from_context_menu")
                } else {
                    MetricsEventHandler.trackUserActionFileList("share_clicked_from_context_menu")
                }
            }
            else -> MetricsEventHandler.trackUserActionFileList(multipleShareButtonKey)

        }
    }

    fun trackDownloadCancelled() =
            MetricsEventHandler.trackUserActionFileList("file_download_cancelled")


    /**
     * As with sharing, any count other than 1, including 0, is recorded as multiple files.
     */
    fun trackProcessButtonClicked(processedFilesCount: Int) {
        if (processedFilesCount == 1) {
            MetricsEventHandler.trackUserActionFileList("process_button_clicked_one_file")
            MetricsEventHandler.trackUserActionFileList("process_clicked_from_context_menu")
        } else {
            MetricsEventHandler.trackUserActionFileList("process_button_clicked_multiple_files")

        }
    }

    /**
     * Unlike the other counters, counts below 1 send nothing. 1 sends two keys, 2 through
     * Int.MAX_VALUE sends the multiple-files key, and 0 or negatives reach the empty else.
     */
    fun trackDownloadButtonClicked(downloadedFilesCount: Int) = when (downloadedFilesCount) {
        1 -> {
            MetricsEventHandler.trackUserActionFileList("download_button_clicked_one_file")
            MetricsEventHandler.trackUserActionFileList("download_clicked_from_context_menu")
        }
        in 2..Int.MAX_VALUE -> MetricsEventHandler.trackUserActionFileList("download_button_clicked_multiple_files")
        else -> {
        }

    }

    fun trackDirectoryChange() = MetricsEventHandler.trackUserActionFileList("folder_opened")
    fun trackDeleteCancelled() = MetricsEventHandler.trackUserActionFileList("delete_dialog_cancel_clicked")

    fun trackGenerate3dModel(selectedFilesCount: Int) =
            MetricsEventHandler.trackUserActionFileList("generate_3d_model_clicked_from_context_menu")


    /**
     * Each entry stands for one deleted item. Every entry sends document_deleted, and an entry
     * whose type matches DROPBOX, GOOGLE_DRIVE or S3 (ignoring case) also sends a storage event.
     * For example, ["dropbox", "local"] sends two document_deleted events, one Dropbox event and
     * then the multiple-files key.
     */
    fun trackDeleteMetrics(deletedItemsStorageTypes: List<String>) {
        deletedItemsStorageTypes.forEach { storageType ->
            MetricsEventHandler.trackUserActionFileList("document_deleted")
            when {
                storageType.equals(ContentStorageType.DROPBOX.name, true) -> {
                    MetricsEventHandler.trackEvent("STATICS_ACTION_Android", "dropbox", "document_deleted_from_dropbox", 0L)
                }
                storageType.equals(ContentStorageType.GOOGLE_DRIVE.name, true) -> {
                    MetricsEventHandler.trackEvent("STATICS_ACTION_Android", "google_drive", "document_deleted_from_google_drive", 0L)

                }
                storageType.equals(ContentStorageType.S3.name, true) -> {
                    MetricsEventHandler.trackEvent("STATICS_ACTION_Android", "dropbox", "document_deleted_from_s3", 0L)
                }
            }
        }
        // An empty list sends the one-file key, because only sizes above 1 count as multiple.
        if (deletedItemsStorageTypes.size > 1) {
            MetricsEventHandler.trackUserActionFileList("delete_button_clicked_multiple_files")
        } else {
            MetricsEventHandler.trackUserActionFileList("delete_button_clicked_one_file")
        }
    }
}

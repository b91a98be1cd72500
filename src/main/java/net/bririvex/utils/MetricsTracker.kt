/*
 * Turns file-list user actions into metrics events via MetricsEventHandler's trackEvent and
 * trackUserActionFileList. Each method is stateless and picks event names only from its arguments,
 * matching storage types against ContentStorageType constants.
 */
package net.bririvex.utils

import net.bririvex.nomad.data.metrics.MetricsEventHandler.trackEvent
import net.bririvex.nomad.data.metrics.MetricsEventHandler.trackUserActionFileList

object MetricsTracker {

    /**
     * Each item sends a generic deletion event plus a storage-specific one when its type equals
     * DROPBOX, GOOGLE_DRIVE or S3 by name ignoring case; a null entry matches none.
     */
    fun trackDeleteMetrics(deletedItemsStorageType: List<String?>) {
        for (storageType in deletedItemsStorageType) {
            trackUserActionFileList("document_deleted")

            if (storageType.equals(ContentStorageType.DROPBOX.name, true)) {
                trackEvent("STATICS_ACTION_Android", "dropbox", "document_deleted_from_dropbox", 0L)
            }

            if (storageType.equals(ContentStorageType.GOOGLE_DRIVE.name, true)) {
                trackEvent("STATICS_ACTION_Android", "google_drive", "document_deleted_from_google_drive", 0L)
            }

            if (storageType.equals(ContentStorageType.S3.name, true)) {
                trackEvent("STATICS_ACTION_Android", "file_list", "document_deleted_from_s3", 0L)
            }
        }

        // One summary event per call; only more than one item counts as multiple, so an empty list
        // reports one file.
        if (deletedItemsStorageType.size > 1) trackUserActionFileList("delete_button_clicked_multiple_files")
        else trackUserActionFileList("delete_button_clicked_one_file")
    }

    fun trackGeneratePdfMetrics(selectedFilesCount: Int) {
        // Only exactly one counts as one file; zero is reported as multiple.
        if (selectedFilesCount == 1) {
            trackUserActionFileList("process_button_clicked_one_file")
        } else {
            trackUserActionFileList("process_button_clicked_multiple_files")
        }
    }

    /**
     * Sends the folder-opened metric matching the storage type, or the shared-with-me
     * metric when the new folder path is the shared-with-me root.
     */
    fun handleMetricsOnDirectoryChanged(newFolderPath: String, storageType: String) {
        // These matches use toString and are case-sensitive, unlike trackDeleteMetrics, and take
        // precedence over the shared-with-me path check.
        if (ContentStorageType.S3.toString() == storageType) {
            trackUserActionFileList("folder_opened_from_s3")
        } else if (ContentStorageType.DROPBOX.toString() == storageType) {
            trackUserActionFileList("folder_opened_from_dropbox")
        } else if (ContentStorageType.GOOGLE_DRIVE.toString() == storageType) {
            trackUserActionFileList("folder_opened_from_google_drive")
        } else if (newFolderPath == Paths.rootSharedWithMePrefix()) {
            trackUserActionFileList("shared_with_me_folder_opened")
        } else {
            trackUserActionFileList("folder_opened")
        }
    }
}

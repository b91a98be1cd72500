/*
 * Forwards every presenter call to one of two controllers. Subscribe and unsubscribe go to both
 * controllers, notifications first, and every download operation goes only to the download
 * controller. The presenter keeps no state of its own, so all behaviour depends on those
 * controllers.
 */
package net.bririvex.nomad.filelist

import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.filelist.presenter.FileListDownloadController
import net.bririvex.nomad.filelist.presenter.NotificationsController

class FileListPresenter(
  private val notificationsController: NotificationsController,
  private val downloadController: FileListDownloadController) : FileListContracts.FileListContract.Presenter,
  FileListContracts.DownloadFileContract.Presenter {

  override fun subscribe() {
    notificationsController.subscribe()
    downloadController.subscribe()
  }

  /**
   * Teardown runs in the same order as subscribe, not in reverse.
   */
  override fun unsubscribe() {
    notificationsController.unsubscribe()
    downloadController.unsubscribe()
  }

  override fun cancelDownloads() {
    downloadController.cancelDownloads()
  }

  override fun disableDownloadEventReceivers() {
    downloadController.disableDownloadEventReceivers()
  }

  override fun downloadFile(fileInfo: FileInfo, itemIndex: Int) {
    downloadController.downloadFile(fileInfo, itemIndex)
  }

  override fun downloadFiles(items: List<FileInfo>) {
    downloadController.downloadFiles(items)
  }

  override fun enableDownloadEventReceivers() {
    downloadController.enableDownloadEventReceivers()
  }

  /**
   * The answer comes straight from the download controller and is not cached here.
   */
  override fun isDownloadRunning(): Boolean = downloadController.isDownloadRunning()

  override fun resumePendingSync() {
    downloadController.resumePendingSync()
  }
}

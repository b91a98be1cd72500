/*
 * Subscribes to seven notification streams and runs each event through a folder or file handler.
 * The handlers use the injected repository, plus the local files data source for file create and
 * new-version events. Each result, either a folder prefix or a thumbnail result, goes to the
 * attached view. All subscriptions share one CompositeDisposable: the constructor injects
 * dependencies and subscribes at once, and unsubscribe clears them and detaches the view. An error
 * is printed and ends that stream's subscription.
 */
package net.bririvex.nomad.filelist.presenter

import android.content.Context

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import javax.inject.Inject

import net.bririvex.nomad.data.Repository
import net.bririvex.nomad.data.component.injectDependencies
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.filelist.FileListContracts
import net.bririvex.nomad.notifications.NotificationStream
import net.bririvex.nomad.notifications.utils.FileEventHandler
import net.bririvex.nomad.notifications.utils.FolderEventHandler

class NotificationsController(private var view: FileListContracts.NotificationEventsContract.View?,
                              context: Context) {
    /**
     * Set by injectDependencies in init and read lazily inside the map steps, so it must be filled
     * before any event arrives.
     */
    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var localFilesDataSource: LocalFilesDataSource

    private val compositeDisposable = CompositeDisposable()

    init {
        // Injection must come before subscribe, because the handler lambdas read the lateinit
        // fields.
        injectDependencies(context, this)
        subscribe()
    }

    fun subscribe() {
        // Stops duplicate subscriptions while streams are active; after unsubscribe the size is
        // zero again, so a later call subscribes afresh.
        if (compositeDisposable.size() > 0) return

        compositeDisposable.add(deleteFolderDisposable())
        compositeDisposable.add(createFolderDisposable())
        compositeDisposable.add(restoreFolderDisposable())
        compositeDisposable.add(deleteFileDisposable())
        compositeDisposable.add(createFileDisposable())
        compositeDisposable.add(newVersionFileDisposable())
        compositeDisposable.add(newThumbnailFileDisposable())
    }

    fun subscribeView(view: FileListContracts.NotificationEventsContract.View) {
        // Only swaps the target view; after unsubscribe the caller must also call subscribe for
        // events to flow again.
        this.view = view
    }

    fun unsubscribe() {
        // clear disposes and removes every subscription but leaves the composite reusable, which
        // subscribe relies on when called again.
        compositeDisposable.clear()
        view = null
    }

    /**
     * The view is read at emission time, so while it is null the handler still runs but the
     * refresh is dropped.
     */
    private fun deleteFolderDisposable(): Disposable = NotificationStream.getDeleteFolderFlowable()
                .map { FolderEventHandler.handleDeleteFolderEvent(it, repository) }
                .subscribe({ view?.refreshListOnItemChange(it) }, { it.printStackTrace() })

    private fun createFolderDisposable(): Disposable = NotificationStream.getCreateFolderFlowable()
                .map { FolderEventHandler.handleCreateFolderEvent(it, repository) }
                .subscribe({ view?.refreshListOnItemChange(it) }, { it.printStackTrace() })

    private fun restoreFolderDisposable(): Disposable = NotificationStream.getRestoreFolderFlowable()
                .map { FolderEventHandler.handleRestoreFolderEvent(it, repository) }
                .subscribe({ view?.refreshListOnItemChange(it) }, { it.printStackTrace() })

    /**
     * Only events the handler reports as handled refresh the list. A null result or folderPrefix is
     * dropped before the map step.
     */
    private fun deleteFileDisposable(): Disposable = NotificationStream.getDeleteFileFlowable()
                .map { FileEventHandler.attemptToHandleFileDeleteEvent(it, repository) }
                .filter { it.first && it.second?.folderPrefix != null }
                .map { it.second!!.folderPrefix!! }
                .subscribe({ it?.let { view?.refreshListOnItemChange(it) } }, { it.printStackTrace() })

    private fun createFileDisposable(): Disposable = NotificationStream.getCreateFileFlowable()
                .map {
                    // The prefix comes from the incoming event, not from the handler, and moves on
                    // only when the handler reports success.
                    val wasEventHandleSuccess = FileEventHandler.attemptToHandleFileCreateEvent(it,
                            localFilesDataSource, repository)
                    wasEventHandleSuccess to it.fileInfo.folderPrefix
                }
                .filter { it.first }
                .map { it.second }
                .subscribe({ view?.refreshListOnItemChange(it) }, { it.printStackTrace() })

    private fun newVersionFileDisposable(): Disposable = NotificationStream.getNewVersionFileFlowable()
                .map {
                    val wasEventHandleSuccess = FileEventHandler.attemptToHandleFileNewVersionEvent(it,
                            localFilesDataSource, repository)
                    wasEventHandleSuccess to it.fileInfo.folderPrefix
                }
                .filter { it.first }
                .map { it.second }
                .subscribe({ view?.refreshListOnItemChange(it) }, { it.printStackTrace() })

    /**
     * Unlike the file streams, every handler result reaches refreshThumbnail with no filter step.
     */
    private fun newThumbnailFileDisposable(): Disposable = NotificationStream.getNewThumbnailFileFlowable()
                .map { FileEventHandler.handleFileNewThumbnailEvent(it, repository) }
                .subscribe({ view?.refreshThumbnail(it) }, { it.printStackTrace() })
}

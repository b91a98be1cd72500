/*
 * Looks up the app's DataComponent through BririvexApp.get and runs member injection on one
 * object, so callers never reach the component themselves. Every call fetches the component again
 * rather than keeping it. Overloads with a Context parameter use it only to find the application.
 * The fragment and activity overloads take the context from the object itself.
 */
package net.bririvex.nomad.data.component

import android.content.Context
import net.bririvex.nomad.account.AccountFragment
import net.bririvex.nomad.app.BririvexApp
import net.bririvex.nomad.filelist.FileListFragment
import net.bririvex.nomad.filelist.FileListViewModel
import net.bririvex.nomad.filelist.presenter.FileListDownloadController
import net.bririvex.nomad.filelist.presenter.FileListRefreshController
import net.bririvex.nomad.filelist.presenter.FileListUploadController
import net.bririvex.nomad.filelist.presenter.NotificationsController
import net.bririvex.nomad.pdfviewer.PdfViewerActivity
import net.bririvex.nomad.upload.FileUploader
import net.bririvex.nomad.upload.UploadDispatcher

/**
 * requireContext throws IllegalStateException when the fragment is not attached, so call this only
 * once it has a context.
 */
internal fun injectDependencies(fileListFragment: FileListFragment) {
    // Inside with, this is the fragment's Context, which BririvexApp.get uses to find the
    // component.
    with(fileListFragment.requireContext()) {
        BririvexApp.get(this).dataComponent().injectRepositoryIn(fileListFragment)
        BririvexApp.get(this).dataComponent().injectDataSourceIn(fileListFragment)
    }
}

/**
 * The same attachment rule applies: requireContext throws unless the fragment has a context.
 */
internal fun injectDependencies(accountFragment: AccountFragment) {
    BririvexApp.get(accountFragment.requireContext()).dataComponent()
        .injectDataSourceIn(accountFragment)
}

internal fun injectDependencies(
    context: Context,
    fileListDownloadController: FileListDownloadController
) {
    // Both calls go through the same component; because injection is chosen by type, the second
    // call assigns the same fields again.
    BririvexApp.get(context).dataComponent().injectRepositoryIn(fileListDownloadController)
    BririvexApp.get(context).dataComponent().injectDataSourceIn(fileListDownloadController)
}

internal fun injectDependencies(context: Context, notificationsController: NotificationsController) {
    BririvexApp.get(context).dataComponent().injectRepositoryIn(notificationsController)
    BririvexApp.get(context).dataComponent().injectDataSourceIn(notificationsController)
}

internal fun injectDependencies(
    context: Context,
    fileListRefreshController: FileListRefreshController
) {
    BririvexApp.get(context).dataComponent().injectRepositoryIn(fileListRefreshController)
}

internal fun injectDependencies(context: Context, uploadDispatcher: UploadDispatcher) {
    BririvexApp.get(context).dataComponent().injectDataSourceIn(uploadDispatcher)
}

internal fun injectDependencies(context: Context, fileUploader: FileUploader) {
    BririvexApp.get(context).dataComponent().injectRepositoryIn(fileUploader)
    BririvexApp.get(context).dataComponent().injectDataSourceIn(fileUploader)
}

internal fun injectDependencies(
    context: Context,
    fileListUploadController: FileListUploadController
) {
    BririvexApp.get(context).dataComponent().injectDataSourceIn(fileListUploadController)
}

internal fun injectDependencies(context: Context, fileListViewModel: FileListViewModel) {
    BririvexApp.get(context).dataComponent().injectRepositoryIn(fileListViewModel)
}

/**
 * The activity is its own Context, so no requireContext step is involved here.
 */
internal fun injectDependencies(pdfViewerActivity: PdfViewerActivity) {
    BririvexApp.get(pdfViewerActivity).dataComponent().injectRepositoryIn(pdfViewerActivity)
    BririvexApp.get(pdfViewerActivity).dataComponent().injectDataSourceIn(pdfViewerActivity)
}

/*
 * Dagger singleton component built from three modules, each of which returns an object handed to
 * its constructor. It exposes members-injection methods that fill the @Inject fields of the listed
 * fragments, controllers, uploaders and activity. The helpers in DataComponentInjection call these
 * methods.
 */
package net.bririvex.nomad.data.component

import dagger.Component
import javax.inject.Singleton
import net.bririvex.nomad.account.AccountFragment
import net.bririvex.nomad.data.download.DownloadCoordinator
import net.bririvex.nomad.filelist.FileListFragment
import net.bririvex.nomad.filelist.FileListRepository
import net.bririvex.nomad.filelist.FileListViewModel
import net.bririvex.nomad.filelist.presenter.FileListDownloadController
import net.bririvex.nomad.filelist.presenter.FileListRefreshController
import net.bririvex.nomad.filelist.presenter.FileListUploadController
import net.bririvex.nomad.filelist.presenter.NotificationsController
import net.bririvex.nomad.pdfviewer.PdfViewerActivity
import net.bririvex.nomad.upload.FileUploader
import net.bririvex.nomad.upload.UploadDispatcher

/**
 * Each listed module takes its instance as a constructor argument, so the generated builder must
 * be given all three module objects before build.
 */
@Component(
    modules = [
        DataSourceModule::class,
        RepositoryModule::class,
        FileListRepositoryModule::class
    ]
)

@Singleton
interface DataComponent {
    /**
     * Dagger picks the members to inject from the parameter type, not the method name, so
     * injectDataSourceIn and injectRepositoryIn on the same type fill the same fields.
     */
    fun injectDataSourceIn(accountFragment: AccountFragment)
    fun injectDataSourceIn(downloadCoordinator: DownloadCoordinator)
    fun injectDataSourceIn(fileListFragment: FileListFragment)
    fun injectDataSourceIn(fileListRepository: FileListRepository)
    fun injectDataSourceIn(fileListDownloadController: FileListDownloadController)
    fun injectDataSourceIn(uploadController: FileListUploadController)
    fun injectDataSourceIn(notificationsController: NotificationsController)
    fun injectDataSourceIn(pdfViewerActivity: PdfViewerActivity)
    fun injectDataSourceIn(fileUploader: FileUploader)
    fun injectDataSourceIn(uploadDispatcher: UploadDispatcher)
    fun injectRepositoryIn(downloadCoordinator: DownloadCoordinator)
    fun injectRepositoryIn(fileListFragment: FileListFragment)
    fun injectRepositoryIn(fileListViewModel: FileListViewModel)
    fun injectRepositoryIn(fileListDownloadController: FileListDownloadController)
    fun injectRepositoryIn(fileListRefreshController: FileListRefreshController)
    fun injectRepositoryIn(notificationsController: NotificationsController)
    fun injectRepositoryIn(pdfViewerActivity: PdfViewerActivity)
    fun injectRepositoryIn(fileUploader: FileUploader)
}

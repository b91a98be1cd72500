/*
 * Supplies one LocalFilesDataSource and one Repository, built from two modules, to the app's
 * screens, controllers and upload classes. Builder.build() refuses to proceed until both modules
 * are set, and initialize() wraps each module's factory in DoubleCheck so every injection target
 * receives the same object. Each public inject method forwards to a private helper that writes
 * fields through that class's members injector. Where a class takes both dependencies,
 * injectDataSourceIn and injectRepositoryIn call the same helper, so either one fills both fields.
 */
package net.bririvex.nomad.data.component;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.bririvex.nomad.account.AccountFragment;
import net.bririvex.nomad.account.AccountFragment_MembersInjector;
import net.bririvex.nomad.data.Repository;
import net.bririvex.nomad.data.download.DownloadCoordinator;
import net.bririvex.nomad.database.LocalFilesDataSource;
import net.bririvex.nomad.filelist.FileListFragment;
import net.bririvex.nomad.filelist.FileListFragment_MembersInjector;
import net.bririvex.nomad.filelist.FileListRepository;
import net.bririvex.nomad.filelist.FileListViewModel;
import net.bririvex.nomad.filelist.FileListViewModel_MembersInjector;
import net.bririvex.nomad.filelist.presenter.FileListDownloadController;
import net.bririvex.nomad.filelist.presenter.FileListDownloadController_MembersInjector;
import net.bririvex.nomad.filelist.presenter.FileListRefreshController;
import net.bririvex.nomad.filelist.presenter.FileListRefreshController_MembersInjector;
import net.bririvex.nomad.filelist.presenter.FileListUploadController;
import net.bririvex.nomad.filelist.presenter.FileListUploadController_MembersInjector;
import net.bririvex.nomad.filelist.presenter.NotificationsController;
import net.bririvex.nomad.filelist.presenter.NotificationsController_MembersInjector;
import net.bririvex.nomad.pdfviewer.PdfViewerActivity;
import net.bririvex.nomad.pdfviewer.PdfViewerActivity_MembersInjector;
import net.bririvex.nomad.upload.FileUploader;
import net.bririvex.nomad.upload.FileUploader_MembersInjector;
import net.bririvex.nomad.upload.UploadDispatcher;
import net.bririvex.nomad.upload.UploadDispatcher_MembersInjector;

public final class DaggerDataComponent implements DataComponent {
  /**
   * Lazily caches the data source: the first get() asks DataSourceModule, and every later get()
   * returns that same object.
   */
  private Provider<LocalFilesDataSource> provideDataSourceProvider;

  /**
   * Same caching for the Repository produced by RepositoryModule's provideFileManager().
   */
  private Provider<Repository> provideFileManagerProvider;

  /**
   * Reached only through Builder.build(), which has already checked that both modules are
   * non-null.
   */
  private DaggerDataComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Must run in the constructor before any inject call, because every helper reads these two
   * provider fields.
   */
  private void initialize(final Builder builder) {

    // DoubleCheck uses double-checked locking, so concurrent first calls from different threads
    // still create only one data source.
    this.provideDataSourceProvider =
        DoubleCheck.provider(
            DataSourceModule_ProvideDataSourceFactory.create(builder.dataSourceModule));

    // Wrapped the same way, so the Repository is created on the first get() from any helper and
    // reused afterwards.
    this.provideFileManagerProvider =
        DoubleCheck.provider(
            RepositoryModule_ProvideFileManagerFactory.create(builder.repositoryModule));
  }

  @Override
  public void injectDataSourceIn(DownloadCoordinator downloadCoordinator) {}

  @Override
  public void injectDataSourceIn(PdfViewerActivity pdfViewerActivity) {
    // Shares its helper with injectRepositoryIn(PdfViewerActivity), so calling either one sets
    // both the data source and the repository.
    injectPdfViewerActivity(pdfViewerActivity);
  }

  @Override
  public void injectDataSourceIn(FileListFragment fileListFragment) {
    injectFileListFragment(fileListFragment);
  }

  @Override
  public void injectDataSourceIn(FileListRepository fileListRepository) {}

  @Override
  public void injectDataSourceIn(AccountFragment accountFragment) {
    // Only the data source is injected; AccountFragment has no matching injectRepositoryIn method.
    injectAccountFragment(accountFragment);
  }

  @Override
  public void injectDataSourceIn(FileListDownloadController fileListDownloadController) {
    injectFileListDownloadController(fileListDownloadController);
  }

  @Override
  public void injectDataSourceIn(NotificationsController notificationsController) {
    injectNotificationsController(notificationsController);
  }

  @Override
  public void injectDataSourceIn(UploadDispatcher uploadDispatcher) {
    // UploadDispatcher receives only the data source, with no repository counterpart.
    injectUploadDispatcher(uploadDispatcher);
  }

  @Override
  public void injectDataSourceIn(FileUploader fileUploader) {
    injectFileUploader(fileUploader);
  }

  @Override
  public void injectDataSourceIn(FileListUploadController uploadController) {
    injectFileListUploadController(uploadController);
  }

  @Override
  public void injectRepositoryIn(DownloadCoordinator downloadCoordinator) {}

  @Override
  public void injectRepositoryIn(PdfViewerActivity pdfViewerActivity) {
    injectPdfViewerActivity(pdfViewerActivity);
  }

  @Override
  public void injectRepositoryIn(FileListFragment fileListFragment) {
    injectFileListFragment(fileListFragment);
  }

  @Override
  public void injectRepositoryIn(FileListDownloadController fileListDownloadController) {
    injectFileListDownloadController(fileListDownloadController);
  }

  @Override
  public void injectRepositoryIn(NotificationsController notificationsController) {
    injectNotificationsController(notificationsController);
  }

  @Override
  public void injectRepositoryIn(FileListRefreshController fileListRefreshController) {
    // FileListRefreshController receives only the repository.
    injectFileListRefreshController(fileListRefreshController);
  }

  @Override
  public void injectRepositoryIn(FileUploader fileUploader) {
    injectFileUploader(fileUploader);
  }

  @Override
  public void injectRepositoryIn(FileListViewModel fileListViewModel) {
    injectFileListViewModel(fileListViewModel);
  }


  /**
   * Both get() calls return the cached single instances, so this activity shares its data source
   * and repository with every other target of this component.
   */
  private PdfViewerActivity injectPdfViewerActivity(PdfViewerActivity instance) {
    PdfViewerActivity_MembersInjector.injectFLocalFilesDataSource(
        instance, provideDataSourceProvider.get());
    PdfViewerActivity_MembersInjector.injectRepository(
        instance, provideFileManagerProvider.get());
    return instance;
  }

  private FileListFragment injectFileListFragment(FileListFragment instance) {
    // The repository is set before the data source here, the reverse of the activity helper; with
    // cached providers the order changes no values.
    FileListFragment_MembersInjector.injectRepository(instance, provideFileManagerProvider.get());
    FileListFragment_MembersInjector.injectFLocalFilesDataSource(
        instance, provideDataSourceProvider.get());
    return instance;
  }

  private AccountFragment injectAccountFragment(AccountFragment instance) {
    AccountFragment_MembersInjector.injectFilesDataSource(instance, provideDataSourceProvider.get());
    return instance;
  }

  private FileListDownloadController injectFileListDownloadController(FileListDownloadController instance) {
    FileListDownloadController_MembersInjector.injectRepository(instance, provideFileManagerProvider.get());
    FileListDownloadController_MembersInjector.injectLocalFilesDataSource(
        instance, provideDataSourceProvider.get());
    return instance;
  }

  private NotificationsController injectNotificationsController(NotificationsController instance) {
    NotificationsController_MembersInjector.injectRepository(instance, provideFileManagerProvider.get());
    NotificationsController_MembersInjector.injectLocalFilesDataSource(instance, provideDataSourceProvider.get());
    return instance;
  }

  private UploadDispatcher injectUploadDispatcher(UploadDispatcher instance) {
    UploadDispatcher_MembersInjector.injectLocalFilesDataSource(instance, provideDataSourceProvider.get());
    return instance;
  }

  /**
   * FileUploader takes both dependencies and is reached from injectDataSourceIn and
   * injectRepositoryIn alike.
   */
  private FileUploader injectFileUploader(FileUploader instance) {
    FileUploader_MembersInjector.injectLocalFilesDataSource(instance, provideDataSourceProvider.get());
    FileUploader_MembersInjector.injectRepository(instance, provideFileManagerProvider.get());
    return instance;
  }

  private FileListUploadController injectFileListUploadController(FileListUploadController instance) {
    FileListUploadController_MembersInjector.injectLocalFilesDataSource(instance, provideDataSourceProvider.get());
    return instance;
  }

  private FileListRefreshController injectFileListRefreshController(FileListRefreshController instance) {
    FileListRefreshController_MembersInjector.injectRepository(instance, provideFileManagerProvider.get());
    return instance;
  }

  /**
   * The view model receives only the repository.
   */
  private FileListViewModel injectFileListViewModel(FileListViewModel instance) {
    FileListViewModel_MembersInjector.injectRepository(instance, provideFileManagerProvider.get());
    return instance;
  }

  /**
   * Collects the two required modules; each setter returns the builder so calls can be chained
   * before build().
   */
  public static final class Builder {
    private RepositoryModule repositoryModule;

    private DataSourceModule dataSourceModule;

    private Builder() {}

    /**
     * The data source module is checked first, so with neither module set the exception names
     * DataSourceModule and RepositoryModule is never checked.
     */
    public DataComponent build() {
      if (dataSourceModule == null) {
        throw new IllegalStateException(DataSourceModule.class.getCanonicalName() + " must be set");
      }
      if (repositoryModule == null) {
        throw new IllegalStateException(RepositoryModule.class.getCanonicalName() + " must be set");
      }
      // The new component runs initialize(), so providers exist before any inject method is
      // called.
      return new DaggerDataComponent(this);
    }

    @Deprecated
    public Builder fileListRepositoryModule(FileListRepositoryModule fileListRepositoryModule) {
      Preconditions.checkNotNull(fileListRepositoryModule);
      return this;
    }

    public Builder dataSourceModule(DataSourceModule dataSourceModule) {
      // Null is rejected at once with a NullPointerException rather than at build(); a second call
      // replaces the earlier module.
      this.dataSourceModule = Preconditions.checkNotNull(dataSourceModule);
      return this;
    }

    public Builder repositoryModule(RepositoryModule repositoryModule) {
      this.repositoryModule = Preconditions.checkNotNull(repositoryModule);
      return this;
    }
  }
}

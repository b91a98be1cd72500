/*
 * Dagger calls injectMembers with each controller to be injected, and each call asks the provider
 * for a data source, so sharing depends on how that type is bound. The static method sets the
 * field directly from a value already at hand.
 */
package net.bririvex.nomad.filelist.presenter;

import dagger.MembersInjector;

import javax.inject.Provider;
import net.bririvex.nomad.database.LocalFilesDataSource;

/**
 * Sets the injected localFilesDataSource field on a FileListUploadController. The fields must stay non-private, since they are assigned
 * directly from outside the class.
 */
public final class FileListUploadController_MembersInjector implements MembersInjector<FileListUploadController> {
  /**
   * A provider, not a value, so the data source is looked up at every injection.
   */
  private final Provider<LocalFilesDataSource> localFilesDataSourceProvider;

  public FileListUploadController_MembersInjector(
      Provider<LocalFilesDataSource> localFilesDataSourceProvider) {
    this.localFilesDataSourceProvider = localFilesDataSourceProvider;
  }

  /**
   * Same as the constructor.
   */
  public static MembersInjector<FileListUploadController> create(
      Provider<LocalFilesDataSource> localFilesDataSourceProvider) {
    return new FileListUploadController_MembersInjector(localFilesDataSourceProvider);
  }

  @Override
  public void injectMembers(FileListUploadController instance) {
    // One get call per injection.
    injectLocalFilesDataSource(instance, localFilesDataSourceProvider.get());
  }

  public static void injectLocalFilesDataSource(FileListUploadController instance, LocalFilesDataSource localFilesDataSource) {
    instance.localFilesDataSource = localFilesDataSource;
  }
}

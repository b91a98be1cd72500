/*
 * Supplies FileManager instances to Dagger's dependency graph. The two providers passed at
 * construction are kept as fields, and each get() call asks both of them for a value and passes
 * those values to a new FileManager.
 */
package net.bririvex.nomad.data;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.bririvex.nomad.database.LocalFilesDataSource;
import net.bririvex.nomad.filelist.FileListRepository;

public final class FileManager_Factory implements Factory<FileManager> {
  private final Provider<LocalFilesDataSource> localFilesDataSourceProvider;

  private final Provider<FileListRepository> fileListRepositoryProvider;

  public FileManager_Factory(Provider<LocalFilesDataSource> localFilesDataSourceProvider,
      Provider<FileListRepository> fileListRepositoryProvider) {
    this.localFilesDataSourceProvider = localFilesDataSourceProvider;
    this.fileListRepositoryProvider = fileListRepositoryProvider;
  }

  @Override
  public FileManager get() {
    // Both providers are queried on every call, so whether the collaborators are shared or fresh
    // depends on how those providers are bound.
    return new FileManager(localFilesDataSourceProvider.get(), fileListRepositoryProvider.get());
  }

  public static FileManager_Factory create(
      Provider<LocalFilesDataSource> localFilesDataSourceProvider,
      Provider<FileListRepository> fileListRepositoryProvider) {
    return new FileManager_Factory(localFilesDataSourceProvider, fileListRepositoryProvider);
  }
}

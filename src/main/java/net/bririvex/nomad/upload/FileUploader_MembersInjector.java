/*
 * Fills the localFilesDataSource and repository fields of a FileUploader through Dagger member
 * injection. The constructor or create stores the two providers. Each injectMembers call asks both
 * providers for a value and writes it through the static setters, the data source first and then
 * the repository.
 */
package net.bririvex.nomad.upload;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.bririvex.nomad.data.Repository;
import net.bririvex.nomad.database.LocalFilesDataSource;

public final class FileUploader_MembersInjector implements MembersInjector<FileUploader> {
  private final Provider<LocalFilesDataSource> localFilesDataSourceProvider;

  private final Provider<Repository> repositoryProvider;

  public FileUploader_MembersInjector(
      Provider<LocalFilesDataSource> localFilesDataSourceProvider,
      Provider<Repository> repositoryProvider) {
    this.localFilesDataSourceProvider = localFilesDataSourceProvider;
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<FileUploader> create(
      Provider<LocalFilesDataSource> localFilesDataSourceProvider,
      Provider<Repository> repositoryProvider) {
    return new FileUploader_MembersInjector(localFilesDataSourceProvider, repositoryProvider);
  }

  @Override
  public void injectMembers(FileUploader instance) {
    // get() is called on every injection, so whether two FileUploader instances share one data
    // source depends on how this provider is scoped.
    injectLocalFilesDataSource(instance, localFilesDataSourceProvider.get());
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectLocalFilesDataSource(
      FileUploader instance, LocalFilesDataSource localFilesDataSource) {
    instance.localFilesDataSource = localFilesDataSource;
  }

  public static void injectRepository(
      FileUploader instance, Repository repository) {
    instance.repository = repository;
  }
}

/*
 * Dagger calls injectMembers with each fragment to be injected. Each call asks both providers for
 * a value, so whether the fragment gets a shared or a fresh instance depends on how those types
 * are bound. The static inject methods also let one field be set with a value already at hand.
 */
package net.bririvex.nomad.filelist;

import dagger.MembersInjector;

import javax.inject.Provider;
import net.bririvex.nomad.data.Repository;
import net.bririvex.nomad.database.LocalFilesDataSource;

/**
 * Sets FileListFragment's injected fields, repository and fLocalFilesDataSource, from their providers. The fields must stay non-private, since they are assigned
 * directly from outside the class.
 */
public final class FileListFragment_MembersInjector implements MembersInjector<FileListFragment> {
  /**
   * Holds a provider instead of a value, so the value is fetched anew at every injectMembers call.
   */
  private final Provider<Repository> repositoryProvider;

  private final Provider<LocalFilesDataSource> fLocalFilesDataSourceProvider;

  public FileListFragment_MembersInjector(
      Provider<Repository> repositoryProvider,
      Provider<LocalFilesDataSource> fLocalFilesDataSourceProvider) {
    this.repositoryProvider = repositoryProvider;
    this.fLocalFilesDataSourceProvider = fLocalFilesDataSourceProvider;
  }

  /**
   * Same as the constructor.
   */
  public static MembersInjector<FileListFragment> create(
      Provider<Repository> repositoryProvider,
      Provider<LocalFilesDataSource> fLocalFilesDataSourceProvider) {
    return new FileListFragment_MembersInjector(repositoryProvider, fLocalFilesDataSourceProvider);
  }

  @Override
  public void injectMembers(FileListFragment instance) {
    // Sets the repository first, then the data source, calling each provider once per injection.
    injectRepository(instance, repositoryProvider.get());
    injectFLocalFilesDataSource(instance, fLocalFilesDataSourceProvider.get());
  }

  public static void injectRepository(FileListFragment instance, Repository repository) {
    instance.repository = repository;
  }

  public static void injectFLocalFilesDataSource(FileListFragment instance, LocalFilesDataSource fLocalFilesDataSource) {
    instance.fLocalFilesDataSource = fLocalFilesDataSource;
  }
}

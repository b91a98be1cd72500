package net.bririvex.nomad.filelist;

import dagger.MembersInjector;

import javax.inject.Provider;
import net.bririvex.nomad.data.Repository;

/**
 * Sets the injected repository field on a FileListViewModel. The fields must stay non-private, since they are assigned
 * directly from outside the class.
 */
public final class FileListViewModel_MembersInjector implements MembersInjector<FileListViewModel> {
  private final Provider<Repository> repositoryProvider;

  public FileListViewModel_MembersInjector(
      Provider<Repository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<FileListViewModel> create(
      Provider<Repository> repositoryProvider) {
    return new FileListViewModel_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(FileListViewModel instance) {
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(FileListViewModel instance, Repository repository) {
    instance.repository = repository;
  }
}

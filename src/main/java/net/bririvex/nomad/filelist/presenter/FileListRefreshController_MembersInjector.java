package net.bririvex.nomad.filelist.presenter;

import dagger.MembersInjector;

import javax.inject.Provider;
import net.bririvex.nomad.data.Repository;

/**
 * Sets the injected repository field on a FileListRefreshController. The fields must stay non-private, since they are assigned
 * directly from outside the class.
 */
public final class FileListRefreshController_MembersInjector implements MembersInjector<FileListRefreshController> {
  private final Provider<Repository> repositoryProvider;

  public FileListRefreshController_MembersInjector(
      Provider<Repository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<FileListRefreshController> create(
      Provider<Repository> repositoryProvider) {
    return new FileListRefreshController_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(FileListRefreshController instance) {
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(FileListRefreshController instance, Repository repository) {
    instance.repository = repository;
  }
}

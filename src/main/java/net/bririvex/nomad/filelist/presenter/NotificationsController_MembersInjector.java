/*
 * Dagger calls injectMembers with each controller to be injected, asking both providers for a
 * value every time. The static inject methods set one field each and also serve callers that hold
 * a value already.
 */
package net.bririvex.nomad.filelist.presenter;

import dagger.MembersInjector;

import javax.inject.Provider;
import net.bririvex.nomad.data.Repository;
import net.bririvex.nomad.database.LocalFilesDataSource;

/**
 * Sets NotificationsController's injected fields, repository and localFilesDataSource, from their providers. The fields must stay non-private, since they are assigned
 * directly from outside the class.
 */
public final class NotificationsController_MembersInjector implements MembersInjector<NotificationsController> {
  /**
   * A provider rather than a value, so every injection fetches again and the binding's scope
   * decides whether instances are shared.
   */
  private final Provider<Repository> repositoryProvider;

  private final Provider<LocalFilesDataSource> localFilesDataSourceProvider;

  public NotificationsController_MembersInjector(
      Provider<Repository> repositoryProvider,
      Provider<LocalFilesDataSource> localFilesDataSourceProvider) {
    this.repositoryProvider = repositoryProvider;
    this.localFilesDataSourceProvider = localFilesDataSourceProvider;
  }

  /**
   * Same as the constructor.
   */
  public static MembersInjector<NotificationsController> create(
      Provider<Repository> repositoryProvider,
      Provider<LocalFilesDataSource> localFilesDataSourceProvider) {
    return new NotificationsController_MembersInjector(repositoryProvider, localFilesDataSourceProvider);
  }

  @Override
  public void injectMembers(NotificationsController instance) {
    // Repository first, then the data source, with one get call on each provider per injection.
    injectRepository(instance, repositoryProvider.get());
    injectLocalFilesDataSource(instance, localFilesDataSourceProvider.get());
  }

  public static void injectRepository(NotificationsController instance, Repository repository) {
    instance.repository = repository;
  }

  public static void injectLocalFilesDataSource(NotificationsController instance, LocalFilesDataSource localFilesDataSource) {
    instance.localFilesDataSource = localFilesDataSource;
  }
}

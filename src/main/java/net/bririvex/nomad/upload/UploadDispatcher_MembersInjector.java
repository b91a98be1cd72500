/*
 * Sets the localFilesDataSource field of an UploadDispatcher for Dagger. injectMembers queries the
 * provider passed to the constructor or create, then writes the value through the static
 * injectLocalFilesDataSource, which can also be called directly with any instance.
 */
package net.bririvex.nomad.upload;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.bririvex.nomad.database.LocalFilesDataSource;

public final class UploadDispatcher_MembersInjector
    implements MembersInjector<UploadDispatcher> {
  private final Provider<LocalFilesDataSource> localFilesDataSourceProvider;

  public UploadDispatcher_MembersInjector(
      Provider<LocalFilesDataSource> localFilesDataSourceProvider) {
    this.localFilesDataSourceProvider = localFilesDataSourceProvider;
  }

  public static MembersInjector<UploadDispatcher> create(
      Provider<LocalFilesDataSource> localFilesDataSourceProvider) {
    return new UploadDispatcher_MembersInjector(localFilesDataSourceProvider);
  }

  @Override
  public void injectMembers(UploadDispatcher instance) {
    injectLocalFilesDataSource(instance, localFilesDataSourceProvider.get());
  }

  public static void injectLocalFilesDataSource(
      UploadDispatcher instance, LocalFilesDataSource localFilesDataSource) {
    // This writes the field directly, so the field must stay visible to this package.
    instance.localFilesDataSource = localFilesDataSource;
  }
}

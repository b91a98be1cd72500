/*
 * Copies a LocalFilesDataSource into the filesDataSource field of an AccountFragment.
 * injectMembers asks the stored Dagger Provider for a value on each call and passes it to the
 * static injectFilesDataSource. Callers that already hold a data source can call
 * injectFilesDataSource directly.
 */
package net.bririvex.nomad.account;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.bririvex.nomad.database.LocalFilesDataSource;

public final class AccountFragment_MembersInjector implements MembersInjector<AccountFragment> {
  private final Provider<LocalFilesDataSource> filesDataSourceProvider;

  public AccountFragment_MembersInjector(Provider<LocalFilesDataSource> filesDataSourceProvider) {
    this.filesDataSourceProvider = filesDataSourceProvider;
  }

  public static MembersInjector<AccountFragment> create(
      Provider<LocalFilesDataSource> filesDataSourceProvider) {
    return new AccountFragment_MembersInjector(filesDataSourceProvider);
  }

  @Override
  public void injectMembers(AccountFragment instance) {
    injectFilesDataSource(instance, filesDataSourceProvider.get());
  }

  public static void injectFilesDataSource(
      AccountFragment instance, LocalFilesDataSource filesDataSource) {
    // The field is assigned without a null check, so it takes whatever value is passed.
    instance.filesDataSource = filesDataSource;
  }
}

/*
 * Gives an AnnouncementsPresenter its AnnouncementsRequestController through Dagger's
 * MembersInjector contract. The Provider passed at construction is kept, and injectMembers draws
 * one controller from it on each call. The static injectRequestController does the field write by
 * itself, so DaggerAppComponent can skip the provider and pass in a controller it already holds.
 */
package net.bririvex.nomad.account.announcements;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.bririvex.nomad.main.AnnouncementsRequestController;

public final class AnnouncementsPresenter_MembersInjector implements
    MembersInjector<AnnouncementsPresenter> {
  private final Provider<AnnouncementsRequestController> requestControllerProvider;

  public AnnouncementsPresenter_MembersInjector(
      Provider<AnnouncementsRequestController> requestControllerProvider) {
    this.requestControllerProvider = requestControllerProvider;
  }

  public static MembersInjector<AnnouncementsPresenter> create(
      Provider<AnnouncementsRequestController> requestControllerProvider) {
    return new AnnouncementsPresenter_MembersInjector(requestControllerProvider);
  }

  @Override
  public void injectMembers(AnnouncementsPresenter instance) {
    injectRequestController(instance, requestControllerProvider.get());
  }

  public static void injectRequestController(AnnouncementsPresenter instance,
      AnnouncementsRequestController requestController) {
    instance.requestController = requestController;
  }
}

/*
 * Writes an AnnouncementsRequestController into a MenuPresenter's requestController field, in the
 * same way the announcements presenter is filled. injectMembers pulls a value from the held
 * Provider each time. The static injectRequestController does the assignment alone, and
 * DaggerAppComponent calls it directly with its shared controller.
 */
package net.bririvex.nomad.account.menu;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.bririvex.nomad.main.AnnouncementsRequestController;

public final class MenuPresenter_MembersInjector implements MembersInjector<MenuPresenter> {
  private final Provider<AnnouncementsRequestController> requestControllerProvider;

  public MenuPresenter_MembersInjector(
      Provider<AnnouncementsRequestController> requestControllerProvider) {
    this.requestControllerProvider = requestControllerProvider;
  }

  public static MembersInjector<MenuPresenter> create(
      Provider<AnnouncementsRequestController> requestControllerProvider) {
    return new MenuPresenter_MembersInjector(requestControllerProvider);
  }

  @Override
  public void injectMembers(MenuPresenter instance) {
    injectRequestController(instance, requestControllerProvider.get());
  }

  public static void injectRequestController(MenuPresenter instance,
      AnnouncementsRequestController requestController) {
    instance.requestController = requestController;
  }
}

/*
 * Dagger members injector that sets the controller field of a NavigationBottomBarPresenter.
 * injectMembers asks the provider for a value on each call and passes it to the static
 * injectController, which callers can also use directly when they already hold a controller.
 */
package net.bririvex.nomad.main;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NavigationBottomBarPresenter_MembersInjector
    implements MembersInjector<NavigationBottomBarPresenter> {
  private final Provider<AnnouncementsRequestController> controllerProvider;

  public NavigationBottomBarPresenter_MembersInjector(
      Provider<AnnouncementsRequestController> controllerProvider) {
    this.controllerProvider = controllerProvider;
  }

  public static MembersInjector<NavigationBottomBarPresenter> create(
      Provider<AnnouncementsRequestController> controllerProvider) {
    return new NavigationBottomBarPresenter_MembersInjector(controllerProvider);
  }

  @Override
  public void injectMembers(NavigationBottomBarPresenter instance) {
    injectController(instance, controllerProvider.get());
  }

  public static void injectController(
      NavigationBottomBarPresenter instance, AnnouncementsRequestController controller) {
    instance.controller = controller;
  }
}

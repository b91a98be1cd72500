/*
 * Dagger component that holds one memoized AnnouncementsRequestController provider and writes its
 * controller into the navigation bar, announcements and menu presenters. Both Builder.build and
 * create run initialize, which wraps the controller factory in DoubleCheck. Each injectController
 * overload then routes to a private helper that calls the matching members injector's static
 * setter.
 */
package net.bririvex.nomad.app;

import android.app.Application;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.bririvex.nomad.account.announcements.AnnouncementsPresenter;
import net.bririvex.nomad.account.announcements.AnnouncementsPresenter_MembersInjector;
import net.bririvex.nomad.account.menu.MenuPresenter;
import net.bririvex.nomad.account.menu.MenuPresenter_MembersInjector;
import net.bririvex.nomad.main.AnnouncementsRequestController;
import net.bririvex.nomad.main.AnnouncementsRequestController_Factory;
import net.bririvex.nomad.main.NavigationBottomBarPresenter;
import net.bririvex.nomad.main.NavigationBottomBarPresenter_MembersInjector;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Assigned in initialize from the constructor, so it is set before any injectController call can
   * read it.
   */
  private Provider<AnnouncementsRequestController> announcementsRequestControllerProvider;

  private DaggerAppComponent(Builder builder) {

    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Same as builder().build(); this works because the builder needs no modules.
   */
  public static AppComponent create() {
    return new Builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // DoubleCheck caches the first controller it creates, so all three presenters injected by this
    // component receive the same instance.
    this.announcementsRequestControllerProvider = DoubleCheck.provider(AnnouncementsRequestController_Factory.create());
  }

  @Override
  public void inject(Application application) {
  }

  @Override
  public void injectController(NavigationBottomBarPresenter navigationBottomBar) {
    injectNavigationBottomBarPresenter(navigationBottomBar);
  }

  @Override
  public void injectController(AnnouncementsPresenter announcementsPresenter) {
    injectAnnouncementsPresenter(announcementsPresenter);
  }

  @Override
  public void injectController(MenuPresenter menuPresenter) {
    injectMenuPresenter(menuPresenter);
  }

  private NavigationBottomBarPresenter injectNavigationBottomBarPresenter(
      NavigationBottomBarPresenter instance) {
    NavigationBottomBarPresenter_MembersInjector.injectController(instance, announcementsRequestControllerProvider.get());
    // The instance is returned, but the injectController callers do not use the result.
    return instance;
  }

  private AnnouncementsPresenter injectAnnouncementsPresenter(AnnouncementsPresenter instance) {
    AnnouncementsPresenter_MembersInjector.injectRequestController(instance, announcementsRequestControllerProvider.get());
    return instance;
  }

  private MenuPresenter injectMenuPresenter(MenuPresenter instance) {
    MenuPresenter_MembersInjector.injectRequestController(instance, announcementsRequestControllerProvider.get());
    return instance;
  }

  public static final class Builder {
    private Builder() {
    }

    @Deprecated
    public Builder appModule(AppModule appModule) {
      // The module is checked for null and then dropped; the component keeps nothing from it.
      Preconditions.checkNotNull(appModule);
      return this;
    }

    public AppComponent build() {
      return new DaggerAppComponent(this);
    }
  }
}

/*
 * Dagger factory held as one shared instance; each get call builds a new
 * AnnouncementsRequestController through its no-argument constructor.
 */
package net.bririvex.nomad.main;

import dagger.internal.Factory;

public final class AnnouncementsRequestController_Factory
    implements Factory<AnnouncementsRequestController> {
  private static final AnnouncementsRequestController_Factory INSTANCE =
      new AnnouncementsRequestController_Factory();

  @Override
  public AnnouncementsRequestController get() {
    return new AnnouncementsRequestController();
  }

  public static AnnouncementsRequestController_Factory create() {
    return INSTANCE;
  }
}

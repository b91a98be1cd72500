package net.bririvex.nomad.data.api.retrofit.models.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents metadata for a list of notifications.
 */
public class AnnouncementsList {
  /**
   * Starts as an empty list, so getAnnouncements returns empty rather than null when "objects" is
   * absent. setNotifications can still store null.
   */
  @Expose
  @SerializedName("objects")
  private List<Announcement> fNotifications = new ArrayList<>();

  /**
   * @return The Notifications
   */
  public List<Announcement> getAnnouncements() {
    return fNotifications;
  }

  /**
   * @param notifications The Notifications
   */
  public void setNotifications(List<Announcement> notifications) {
    this.fNotifications = notifications;
  }
}

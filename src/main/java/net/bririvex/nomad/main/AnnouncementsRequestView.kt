/*
 * Callbacks through which the announcements controller hands each fetched list to a subscribed
 * view.
 */
package net.bririvex.nomad.main

import net.bririvex.nomad.data.api.retrofit.models.notification.AnnouncementsList

interface AnnouncementsRequestView {

    fun setupViewsForNewAnnouncements(announcements: AnnouncementsList)

    fun setupViewsForOldAnnouncements(announcements: AnnouncementsList)
}

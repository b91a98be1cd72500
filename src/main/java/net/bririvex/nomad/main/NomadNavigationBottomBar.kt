/*
 * Bottom navigation bar with Files, Measure and Account tabs, or only Files and Account in guest
 * mode, that shows one combined badge on the Account tab. setup must run first: it adds the tabs,
 * records each tab's index for the chosen mode, and applies the colors and the initial Files
 * selection. The presenter pushes job and announcement counts in through the View callbacks. Each
 * callback stores its own number and redraws the badge from both stored counts, so neither count
 * overwrites the other.
 */
package net.bririvex.nomad.main

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.aurelhubert.ahbottomnavigation.notification.AHNotification
import net.bririvex.nomad.R
import net.bririvex.nomad.data.api.retrofit.models.notification.AnnouncementsList

class NomadNavigationBottomBar(context: Context, attributeSet: AttributeSet) : AHBottomNavigation(context, attributeSet), NavigationBottomBarContract.View {

    /**
     * The defaults match the non-guest layout; setup overwrites all three, and measureTabIndex
     * becomes -1 when there is no Measure tab.
     */
    var filesTabIndex: Int = 0
        private set
    var measureTabIndex: Int = 1
        private set
    var accountTabIndex: Int = 2
        private set

    private var announcementNotificationsCount: Int = 0
    private var jobNotificationsCount: Int = 0

    fun setup(isInGuestMode: Boolean) {
        if (isInGuestMode) {
            setupItemsForGuestMode()
        } else {
            setupItemsForNonGuestMode()
        }

        defaultBackgroundColor = resources.getColor(R.color.VWBlack)
        inactiveColor = resources.getColor(R.color.VWWhite)
        accentColor = resources.getColor(R.color.VWVersionColor)
        currentItem = filesTabIndex
        titleState = AHBottomNavigation.TitleState.ALWAYS_SHOW
    }

    private fun setupItemsForNonGuestMode() {
        addItems(listOf(
            AHBottomNavigationItem(R.string.tab_files, R.drawable.ic_placeholder_bririvex, R.color.VWBlack),
            AHBottomNavigationItem(R.string.tab_measure, R.drawable.ic_measurement, R.color.VWBlack),
            AHBottomNavigationItem(R.string.tab_account, R.drawable.ic_account, R.color.VWBlack)
        ))

        filesTabIndex = 0
        measureTabIndex = 1
        accountTabIndex = 2
    }

    private fun setupItemsForGuestMode() {
        addItems(listOf(
            AHBottomNavigationItem(R.string.tab_files, R.drawable.ic_placeholder_bririvex, R.color.VWBlack),
            AHBottomNavigationItem(R.string.tab_account, R.drawable.ic_account, R.color.VWBlack)
        ))

        filesTabIndex = 0
        // Set measureTabIndex to an invalid tab index as Measurement tab doesn't exist in Guest Mode
        measureTabIndex = -1
        accountTabIndex = 1
    }

    /**
     * The badge shows the sum of both counts, so 2 announcements and 3 jobs give "5". A zero sum
     * sets empty text. The badge is always placed on whichever index accountTabIndex holds for the
     * current mode.
     */
    private fun setAccountTabNotification() {
        val sum = (announcementNotificationsCount + jobNotificationsCount)
        setNotification(
            AHNotification.Builder()
                .setText(if (sum == 0) "" else sum.toString())
                .setBackgroundColor(ContextCompat.getColor(context, R.color.VWVersionColor))
                .setTextColor(ContextCompat.getColor(context, R.color.VWWhite))
                .build(),
            accountTabIndex
        )
    }

    override fun setCurrentJobsCount(count: Int) {
        jobNotificationsCount = count
        setAccountTabNotification()
    }

    override fun setupViewsForNewAnnouncements(announcements: AnnouncementsList) {
        announcementNotificationsCount = announcements.announcements.size
        setAccountTabNotification()
    }

    /**
     * Old announcements leave the badge count unchanged.
     */
    override fun setupViewsForOldAnnouncements(announcements: AnnouncementsList) { }
}

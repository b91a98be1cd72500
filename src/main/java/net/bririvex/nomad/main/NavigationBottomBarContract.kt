/*
 * Pairs the bottom navigation bar view, which shows job counts and announcements, with a presenter
 * that subscribes and unsubscribes it.
 */
package net.bririvex.nomad.main

interface NavigationBottomBarContract {

    interface Presenter {
        fun subscribe(view: View)

        fun unsubscribe()
    }

    interface View : AnnouncementsRequestView {
        fun setCurrentJobsCount(count: Int)
    }
}

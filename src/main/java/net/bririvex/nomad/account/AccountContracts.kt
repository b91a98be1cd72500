/*
 * Groups the account screens' Presenter and View interfaces into one contract per screen.
 * BasePresenter supplies empty lifecycle hooks, and BaseView receives its presenter and
 * connectivity changes. Help and privacy reuse the web contract without adding members. The status
 * screen differs: its View does not extend BaseView, and its Presenter also listens for job events
 * and publishes status events as LiveData.
 */
package net.bririvex.nomad.account

import android.content.Intent
import androidx.lifecycle.LiveData
import kotlin.Pair
import net.bririvex.architecture.events.Event
import net.bririvex.genericutils.connectivity.ConnectivityChangesConsumer
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job
import net.bririvex.nomad.data.api.retrofit.models.notification.Announcement
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.notifications.data.jobs.JobEventData
import net.bririvex.nomad.status.StatusEvent

interface AccountContracts {

    interface MenuContract {
        interface Presenter : BasePresenter {
            fun refreshBadge(isGuest: Boolean)
        }
        interface View : BaseView {
            fun setCurrentJobsCount(count: Int)
        }
    }

    interface AnnouncementsContract {
        interface Presenter : BasePresenter {
            fun refreshAnnouncementsList()
            fun dismissAnnouncements(announcement: Announcement)
            fun executeActionForAnnouncement(announcement: Announcement)
        }

        interface View : BaseView {
            fun showHelpForPhotogrammetry()
            fun showPreferencesDialog(announcement: Announcement)
            fun startIntegrationActivity(integrationIntent: Intent)
        }
    }

    interface FeedbackContract {
        interface Presenter : BasePresenter {
            fun sendFeedback(feedbackString: String, categoryType: String?)
            fun logMetric(metric: Int)
        }

        interface View : BaseView {
            fun clearText()
            fun showToast(messageId: Int)
        }
    }

    interface AccountWebContract {
        interface Presenter : BasePresenter

        interface View : BaseView
    }

    /**
     * The nested types add no members; they only give the help screen its own types on top of the
     * web contract's presenter and view.
     */
    interface HelpContract : AccountWebContract {
        interface Presenter : AccountWebContract.Presenter

        interface View : AccountWebContract.View
    }

    interface PrivacyContract : AccountWebContract {
        interface Presenter : AccountWebContract.Presenter

        interface View : AccountWebContract.View
    }

    interface StatusContract {
        /**
         * This View does not extend BaseView, so it gets neither setPresenter nor connectivity
         * callbacks.
         */
        interface View {
            fun onJobProgress(jobPair: Pair<JobEventData, Job>)
        }

        /**
         * The presenter also implements JobsManager's listener interface, so it receives job
         * events directly.
         */
        interface Presenter : BasePresenter, JobsManager.IJobsEventsListener {
            /**
             * The Event wrapper around each StatusEvent lets observers tell whether it was already
             * handled.
             */
            val statusEventsLiveData: LiveData<Event<StatusEvent>>
            fun onViewFinishing()
        }
    }
    interface BasePresenter {
        /**
         * The empty default bodies let implementers override only the hook they need, as
         * ConnectivityComponent does.
         */
        fun onViewActive(){}
        fun onViewInactive(){}
    }
    interface BaseView: ConnectivityChangesConsumer{
        /**
         * The parameter is typed as BasePresenter, so a view must cast it to reach screen-specific
         * methods.
         */
        fun setPresenter(presenter: BasePresenter)
    }
}

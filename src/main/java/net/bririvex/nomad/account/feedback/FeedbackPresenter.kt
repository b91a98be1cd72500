/*
 * Turns the form's text and category into a Feedback object, sends it through the API client, and
 * reports the outcome back to the view. Success clears the text and shows a toast. Every metric
 * passes through logMetric, which maps send-state codes and category button ids to event names and
 * drops any code it doesn't recognise. onViewActive and onViewInactive forward to a connectivity
 * component built from the view. Going inactive also cancels the stored send subscription.
 */
package net.bririvex.nomad.account.feedback

import net.bririvex.genericutils.connectivity.ConnectivityChangesConsumer
import net.bririvex.nomad.R
import net.bririvex.nomad.account.AccountContracts
import net.bririvex.nomad.account.ConnectivityComponent
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.data.api.retrofit.models.feedback.Feedback
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import rx.Subscription

class FeedbackPresenter(val view: AccountContracts.FeedbackContract.View) : AccountContracts.FeedbackContract.Presenter, AccountContracts.BasePresenter {
    /**
     * The view must also be a ConnectivityChangesConsumer, or construction throws
     * ClassCastException.
     */
    private val connectivityComponent = ConnectivityComponent(view as ConnectivityChangesConsumer)

    /**
     * Unsubscribed when the view goes inactive on detach, so no answer reaches a detached view.
     */
    private var sendSubscription: Subscription? = null

    private fun buildFeedbackObject(feedbackString: String, categoryType: String?): Feedback {
        val feedback = Feedback()
        feedback.feedbackText = feedbackString
        feedback.categoryType = categoryType

        return feedback
    }

    /**
     * The text is sent as given, including when empty, and categoryType may be null.
     */
    override fun sendFeedback(feedbackString: String, categoryType: String?) {
        val feedback = buildFeedbackObject(feedbackString, categoryType)

        // Any non-null errorBody counts as a failure. A thrown error prints the stack trace, logs
        // the failure metric and shows the error toast, and the text is kept.
        sendSubscription = APIClientFactory.getAPIClient().sendFeedback(feedback).subscribe(
                { response ->
                    if (response.errorBody() == null) {
                        // Only the success path clears the text. On an error body the text stays
                        // in the field, so the user can send it again.
                        logMetric(sendSuccessfulMetric)
                        view.clearText()
                        view.showToast(R.string.feedback_successfully_sent_message)
                    } else {
                        logMetric(sendUnsuccessfulMetric)
                        view.showToast(R.string.feedback_send_error_message)
                    }
                },
                { throwable ->
                    throwable.printStackTrace()
                    logMetric(sendUnsuccessfulMetric)
                    view.showToast(R.string.feedback_send_error_message)
                }
        )
    }

    override fun logMetric(metric: Int) {
        val metricEvent = getMetricEvent(metric)
        if (metricEvent != null) {
            // Every event uses the same category and label with a value of 0, and only the event
            // name changes. For example, code 2 logs feedback_sent_successfully.
            MetricsEventHandler.trackEvent("USER_ACTION_Android", "file_list_menu", metricEvent, 0L)
        }
    }

    // Maps send-state codes and category button ids to metric event names
    private fun getMetricEvent(metric: Int): String? {
        return when (metric) {
            R.id.feedback_button_idea -> "feedback_idea_selected"
            R.id.feedback_button_question -> "feedback_question_selected"
            R.id.feedback_button_praise -> "feedback_praise_selected"
            R.id.feedback_button_problem -> "feedback_problem_selected"
            sendClickedMetric -> "feedback_send_button_clicked"
            sendSuccessfulMetric -> "feedback_sent_successfully"
            sendUnsuccessfulMetric -> "feedback_sent_unsuccessfully"
            else -> null
        }
    }

    override fun onViewActive() {
        connectivityComponent.onViewActive()
    }

    override fun onViewInactive() {
        connectivityComponent.onViewInactive()
        // Null if no send has been made yet, in which case only the connectivity component is
        // told.
        sendSubscription?.unsubscribe()
    }

    companion object {
        /**
         * Send-state codes that the fragment and this presenter pass to logMetric alongside the
         * category button ids.
         */
        const val sendClickedMetric = 1
        const val sendSuccessfulMetric = 2
        const val sendUnsuccessfulMetric = 3
    }
}

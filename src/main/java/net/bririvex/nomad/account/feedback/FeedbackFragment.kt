/*
 * Shows a feedback form with a category radio group, a text field and a send button, and passes
 * user actions to a presenter set through setPresenter. On resume it sets up the toolbar, tells
 * the presenter the view is active, and attaches the touch and category listeners. On detach it
 * tells the presenter the view is inactive and drops its reference. The presenter drives the form
 * back through clearText, showToast, switchToOnline and switchToOffline, which enable or disable
 * the text field and the send button. Category choices are sent as lowercase strings and are also
 * logged as metrics keyed by the checked button's id.
 */
package net.bririvex.nomad.account.feedback

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import net.bririvex.nomad.R
import net.bririvex.nomad.account.AccountContracts
import net.bririvex.nomad.account.toolbar.ToolbarCommunicator
import net.bririvex.nomad.account.toolbar.ToolbarInitializer
import net.bririvex.utils.ToastCreator
import net.bririvex.utils.extensions.findViewById

class FeedbackFragment : Fragment(), RadioGroup.OnCheckedChangeListener, ToolbarInitializer, AccountContracts.FeedbackContract.View {
    override var toolbarCommunicator: ToolbarCommunicator? = null

    private var presenter: AccountContracts.FeedbackContract.Presenter? = null

    override fun setPresenter(presenter: AccountContracts.BasePresenter) {
        // Throws ClassCastException if the presenter isn't a FeedbackContract.Presenter. Until
        // this runs, every presenter?. call in the fragment does nothing.
        this.presenter = presenter as AccountContracts.FeedbackContract.Presenter
    }

    /**
     * Inflates with a null parent, so the layout's root params are not resolved against the
     * container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_feedback, null)

    override fun onResume() {
        super.onResume()
        setupToolbar()
        presenter?.onViewActive()
        // Returning true consumes every touch that reaches the root view. The keyboard is hidden
        // when the touched view isn't the text field.
        view?.setOnTouchListener { v, event ->
            if (v.id != R.id.feedback_text) {
                hideKeyboard()
            }
            true
        }
        // Re-registered on each resume. Both this lambda and the listener set in switchToOnline
        // lead to onCheckedChanged.
        findViewById<RadioGroup>(R.id.feedback_group).setOnCheckedChangeListener { group, checkedId -> onCheckedChanged(group, checkedId) }
    }

    override fun onDetach() {
        super.onDetach()
        presenter?.onViewInactive()
        // After detach, send clicks and category changes reach no presenter, so nothing is sent or
        // logged.
        presenter = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is still attached here, so hideKeyboard can read its window token.
        hideKeyboard()
    }

    private fun setupToolbar() {
        val title = resources.getString(R.string.feedback)
        // The toolbar is set up in phone mode unless the is_tablet resource is true.
        val isPhone = !resources.getBoolean(R.bool.is_tablet)
        setup(findViewById<Toolbar>(R.id.toolbar), activity as AppCompatActivity, title, isPhone)
    }

    private fun onSendFeedbackClick() {
        // The click metric is logged before sending, so it is counted even when the send later
        // fails.
        presenter?.logMetric(FeedbackPresenter.sendClickedMetric)
        val categoryType = getSelectedCategory()
        presenter?.sendFeedback(findViewById<EditText>(R.id.feedback_text).text.toString(), categoryType)
    }

    /**
     * Returns null when no button is checked (checkedRadioButtonId is -1), so feedback can be sent
     * without a category.
     */
    private fun getSelectedCategory(): String? {
        val checkedRadioButton = findViewById<RadioGroup>(R.id.feedback_group).checkedRadioButtonId
        return when (checkedRadioButton) {
            R.id.feedback_button_idea -> "idea"
            R.id.feedback_button_praise -> "praise"
            R.id.feedback_button_problem -> "problem"
            R.id.feedback_button_question -> "question"
            else -> null
        }
    }

    private fun hideKeyboard() {
        // Does nothing once the view is gone.
        if (view != null) {
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        }
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        hideKeyboard()
        val button = findViewById<RadioButton>(checkedId)
        // The checked button's id doubles as the metric code
        presenter?.logMetric(checkedId)
    }

    override fun clearText() {
        findViewById<EditText>(R.id.feedback_text).text?.clear()
    }

    override fun showToast(messageId: Int) {
        ToastCreator.showToast(requireActivity().resources, messageId)
    }

    /**
     * The category listener and the send click handler are attached only here, so sending works
     * only after the form has gone online.
     */
    override fun switchToOnline() {
        val feedbackText = findViewById<EditText>(R.id.feedback_text)
        val sendButton = findViewById<Button>(R.id.send_feedback_button)
        val offlineTextView = findViewById<TextView>(R.id.offline_text_view)

        findViewById<RadioGroup>(R.id.feedback_group).setOnCheckedChangeListener(this)
        feedbackText.isEnabled = true
        sendButton.setOnClickListener { onSendFeedbackClick() }
        feedbackText.setBackgroundDrawable(resources.getDrawable(R.drawable.black_border))
        offlineTextView.visibility = View.INVISIBLE
        feedbackText.setHint(R.string.feedback_text_edit_hint)
        view?.let { sendButton.setTextColor(it.context.resources.getColor(R.color.VWVersionColor)) }
        sendButton.isEnabled = true
    }

    /**
     * Listeners stay attached, but the disabled text field and send button block input. The hint
     * is blanked and the offline message is shown.
     */
    override fun switchToOffline() {
        val feedbackText = findViewById<EditText>(R.id.feedback_text)
        val sendButton = findViewById<Button>(R.id.send_feedback_button)
        val offlineTextView = findViewById<TextView>(R.id.offline_text_view)

        offlineTextView.visibility = View.VISIBLE
        feedbackText.isEnabled = false
        feedbackText.setBackgroundDrawable(resources.getDrawable(R.drawable.grey_border))
        feedbackText.setHint("")
        view?.let { sendButton.setTextColor(it.context.resources.getColor(R.color.VWGrey)) }
        sendButton.isEnabled = false
    }
}

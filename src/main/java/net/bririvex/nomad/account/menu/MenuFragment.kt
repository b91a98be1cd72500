/*
 * Draws the account menu and turns button taps into OnMenuClickListener callbacks. onResume
 * rebuilds the screen on every resume: guest-dependent button visibility, the toolbar, tablet
 * highlight and touch handling, presenter activation, the badges, the account header and the click
 * listeners. On tablets the menu acts as a master list. selectedButtonId names the highlighted
 * entry and survives recreation through the saved bundle, and onTouch, deselectAll and
 * setSelectedButtonPressed keep the highlight on that entry. The presenter, supplied through
 * setPresenter, pushes job and announcement counts back through setCurrentJobsCount and
 * setupViewsForNewAnnouncements.
 */
package net.bririvex.nomad.account.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import net.bririvex.nomad.R
import net.bririvex.nomad.account.AccountContracts
import net.bririvex.nomad.account.toolbar.ToolbarCommunicator
import net.bririvex.nomad.account.toolbar.ToolbarInitializer
import net.bririvex.nomad.data.api.retrofit.models.notification.AnnouncementsList
import net.bririvex.nomad.main.AnnouncementsRequestView
import net.bririvex.nomad.session.Session
import net.bririvex.utils.GravatarUtils
import net.bririvex.utils.extensions.findViewById

class MenuFragment : Fragment(),
    View.OnClickListener,
    View.OnTouchListener,
    ToolbarInitializer,
    AccountContracts.MenuContract.View,
    AnnouncementsRequestView {

	override var toolbarCommunicator: ToolbarCommunicator? = null
	/**
	 * View id of the highlighted navigation entry, or null when there is none. onClick and
	 * setButtonSelected write it, and onSaveInstanceState persists it.
	 */
	private var selectedButtonId: Int? = null

	private val selectedButtonKey = "SelectedButton"

	private var presenter: AccountContracts.MenuContract.Presenter? = null
	private var listener: OnMenuClickListener? = null

	fun setMenuClickListener(listener: OnMenuClickListener) {
		this.listener = listener
	}

	fun onWindowFocusChanged() {
		setSelectedButtonPressed()
	}

	/**
	 * Clears the press and select state on all six navigation buttons before highlighting the new
	 * one, so only one stays lit.
	 */
	fun setButtonSelected(buttonId: Int) {
		selectedButtonId = buttonId
		deselectAll()
		setSelectedButtonPressed()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Because onSaveInstanceState always writes a value, a restored fragment gets an Int here
		// (possibly -1), so the tablet default below only applies on a fresh start.
		selectedButtonId = savedInstanceState?.getInt(selectedButtonKey)
		if (isTablet() && selectedButtonId == null) {
			selectedButtonId = R.id.status_button
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.fragment_account_menu, container, false)
		return view
	}

	override fun onResume() {
		super.onResume()
		val title = resources.getString(R.string.account)
		setupButtonsVisibility()

		findViewById<Toolbar>(R.id.toolbar).let {
			setup(it, activity as AppCompatActivity, title, false)
		}

		if (isTablet()) {
			setSelectedButtonPressed()
			setTouchListeners()
		}

		presenter?.onViewActive()

		refreshBadgeIfNeeded()
		setupAccountInfo()
		setClickListeners()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// -1 stands for no selection; setSelectedButtonPressed finds no matching view for it and
		// highlights nothing.
		outState.putInt(selectedButtonKey, selectedButtonId ?: -1)
	}

	/**
	 * Deactivation is paired with onDetach, not onPause, so presenter subscriptions stay alive
	 * while the fragment is paused but still attached.
	 */
	override fun onDetach() {
		super.onDetach()
		presenter?.onViewInactive()
	}

	/**
	 * Guests see only sign-in among these five buttons, and signed-in users see the other four.
	 * Help, privacy, about, tour and clear-local-files are always left as laid out.
	 */
	private fun setupButtonsVisibility() {
		val isGuest = Session.type == Session.Type.GUEST

		val hiddenVisibility = if (isGuest) View.GONE else View.VISIBLE
		val signInVisibility = if (isGuest) View.VISIBLE else View.GONE

		changeVisibilityTo(findViewById(R.id.announcements_button), hiddenVisibility)
		changeVisibilityTo(findViewById(R.id.status_button), hiddenVisibility)
		changeVisibilityTo(findViewById(R.id.feedback_button), hiddenVisibility)
		changeVisibilityTo(findViewById(R.id.sign_out_button), hiddenVisibility)
		changeVisibilityTo(findViewById(R.id.sign_in_button), signInVisibility)
	}

	private fun changeVisibilityTo(view: View, visibility: Int) {
		if (view.visibility != visibility) {
			view.visibility = visibility
		}
	}

	/**
	 * Maps selectedButtonId to one of the six navigation views. Any other id, such as sign-out or
	 * -1, yields null and leaves everything unhighlighted.
	 */
	private fun setSelectedButtonPressed() {
		val view = selectedButtonId?.let {
			when (it) {
				R.id.status_button -> findViewById<View>(R.id.status_button)
				R.id.announcements_button -> findViewById<View>(R.id.announcements_button)
				R.id.help_button -> findViewById<View>(R.id.help_button)
				R.id.feedback_button -> findViewById<View>(R.id.feedback_button)
				R.id.privacy_button -> findViewById<View>(R.id.privacy_button)
				R.id.about_button -> findViewById<View>(R.id.about_button)
				else -> null
			}
		}
		view?.let {
			it.isSelected = true
			it.isPressed = true
		}
	}

	/**
	 * requireUser is called for guests too, so a guest session must still carry a user. The
	 * gravatar is built from that user's email and name either way.
	 */
	private fun setupAccountInfo() {
		val isGuest = Session.type == Session.Type.GUEST
		val user = Session.requireUser()
		val emailView = findViewById<TextView>(R.id.user_email)

		findViewById<TextView>(R.id.user_name).text =
            (if (isGuest) resources.getString(R.string.guest_user) else user.fullName)
		if (!isGuest) {
			emailView.text = user.email
			emailView.visibility = View.VISIBLE
		} else
			emailView.visibility = View.GONE

		GravatarUtils.addGravatarToImageView(
			findViewById<ImageView>(R.id.user_gravatar), user.email, user.fullName
		)

	}

	private fun setClickListeners() {
		findViewById<ViewGroup>(R.id.status_button).setOnClickListener(this)
		findViewById<ViewGroup>(R.id.announcements_button).setOnClickListener(this)
		findViewById<Button>(R.id.clear_local_files_button).setOnClickListener(this)
		findViewById<Button>(R.id.help_button).setOnClickListener(this)
		findViewById<Button>(R.id.feedback_button).setOnClickListener(this)
		findViewById<Button>(R.id.privacy_button).setOnClickListener(this)
		findViewById<Button>(R.id.about_button).setOnClickListener(this)
		findViewById<Button>(R.id.tour_button).setOnClickListener(this)
		findViewById<Button>(R.id.sign_out_button).setOnClickListener(this)
		findViewById<Button>(R.id.sign_in_button).setOnClickListener(this)
	}

	/**
	 * Only the six navigation entries get touch handling; the four action buttons keep their
	 * default press behaviour.
	 */
	private fun setTouchListeners() {
		findViewById<ViewGroup>(R.id.status_button).setOnTouchListener(this)
		findViewById<ViewGroup>(R.id.announcements_button).setOnTouchListener(this)
		findViewById<Button>(R.id.help_button).setOnTouchListener(this)
		findViewById<Button>(R.id.feedback_button).setOnTouchListener(this)
		findViewById<Button>(R.id.privacy_button).setOnTouchListener(this)
		findViewById<Button>(R.id.about_button).setOnTouchListener(this)
	}

	private fun setPressed(view: View?) {
		deselectAll()
		view?.isPressed = true
	}

	private fun deselectAll() {
		findViewById<ViewGroup>(R.id.status_button).run { isPressed = false; isSelected = false }
		findViewById<ViewGroup>(R.id.announcements_button).run { isPressed = false; isSelected = false }
		findViewById<Button>(R.id.help_button).run { isPressed = false; isSelected = false }
		findViewById<Button>(R.id.feedback_button).run { isPressed = false; isSelected = false }
		findViewById<Button>(R.id.privacy_button).run { isPressed = false; isSelected = false }
		findViewById<Button>(R.id.about_button).run { isPressed = false; isSelected = false }
	}

	private fun isTablet() = resources.getBoolean(R.bool.is_tablet)

	private fun refreshBadgeIfNeeded() {
		presenter?.refreshBadge(Session.type == Session.Type.GUEST)
	}

	/**
	 * On tablets, tapping the entry that is already selected does nothing. Navigation entries
	 * record themselves as selected before notifying the listener, while the action buttons leave
	 * the selection unchanged. For example, with status selected on a tablet, tapping status
	 * returns early, but tapping help sets help and calls onHelpClicked.
	 */
	override fun onClick(view: View?) {
		if (selectedButtonId == view?.id && isTablet())
			return

		when (view?.id) {
			R.id.status_button -> {
				selectedButtonId = R.id.status_button
				listener?.onStatusClicked()
			}
			R.id.announcements_button -> {
				selectedButtonId = R.id.announcements_button
				listener?.onAnnouncementsClicked()
			}
			R.id.clear_local_files_button -> listener?.onClearLocalFilesClicked()
			R.id.help_button -> {
				selectedButtonId = R.id.help_button
				listener?.onHelpClicked()
			}
			R.id.feedback_button -> {
				selectedButtonId = R.id.feedback_button
				listener?.onFeedbackClicked()
			}
			R.id.privacy_button -> {
				selectedButtonId = R.id.privacy_button
				listener?.onPrivacyClicked()
			}
			R.id.about_button -> {
				selectedButtonId = R.id.about_button
				listener?.onAboutClicked()
			}
			R.id.tour_button -> listener?.onTourClicked()
			R.id.sign_out_button -> listener?.onSignOutClicked()
			R.id.sign_in_button -> listener?.onSignInClicked()
		}
	}

	/**
	 * A touch counts as outside when it leaves the view's bounds. For example, dragging to x = -3
	 * or to y = height restores the highlight to selectedButtonId instead of the touched button.
	 * Returning true consumes every event, so on tablets the click only arrives through the
	 * performClick on ACTION_UP, which routes into onClick.
	 */
	override fun onTouch(view: View?, event: MotionEvent?): Boolean {
		val outside = view == null || event == null || event.x < 0 || event.y < 0 ||
			event.x >= view.width || event.y >= view.height
		if (event?.actionMasked == MotionEvent.ACTION_CANCEL || outside) {
			deselectAll()
			setSelectedButtonPressed()
			return true
		}

		setPressed(view)

		if (event?.actionMasked == MotionEvent.ACTION_UP && view != null) {
			view.performClick()
		}

		return true
	}

	/**
	 * Coming back online re-runs the badge refresh so counts missed while offline are fetched.
	 */
	override fun switchToOnline() {
		refreshBadgeIfNeeded()
	}

	override fun switchToOffline() {
	}

	/**
	 * The announcements badge is hidden when the list is empty or on tablets; otherwise it shows
	 * the count, so 3 announcements on a phone shows "3".
	 */
	override fun setupViewsForNewAnnouncements(announcements: AnnouncementsList) {
		val size = announcements.announcements.size
		view?.findViewById<TextView>(R.id.announcements_button_badge).let {
			it?.visibility = if (size == 0 || isTablet()) View.GONE else View.VISIBLE
			it?.text = size.toString()
		}
	}

	override fun setupViewsForOldAnnouncements(announcements: AnnouncementsList) {}

	/**
	 * Unlike the announcements badge, the jobs badge also shows on tablets and is hidden only at
	 * zero.
	 */
	override fun setCurrentJobsCount(jobsCount: Int) {
		view?.findViewById<TextView>(R.id.status_button_badge).let {
			it?.visibility = if (jobsCount == 0) View.GONE else View.VISIBLE
			it?.text = jobsCount.toString()
		}
	}

	/**
	 * The cast requires a MenuContract.Presenter; any other BasePresenter throws
	 * ClassCastException here.
	 */
	override fun setPresenter(presenter: AccountContracts.BasePresenter) {
		this.presenter = presenter as AccountContracts.MenuContract.Presenter
	}

}

package net.bririvex.nomad.account.toolbar

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import net.bririvex.nomad.R

/**
 * Contains functionality for initializing a Toolbar.
 */
interface ToolbarInitializer {

    /** Decides whether the fullscreen button is shown and receives its presses. */
    var toolbarCommunicator: ToolbarCommunicator?

    /** Performs the setup of the Toolbar including its expand button and title. */
    fun setup(toolbar: Toolbar, activity: AppCompatActivity, title: String, shouldHaveBackButton: Boolean) = with(toolbar) {
        // The action bar is set up first and its built-in title turned off, because the title is
        // shown in the custom currentTabTitle view instead.
        setupSupportActionBar(activity, shouldHaveBackButton)
        setupFullscreenButton()
        setupTitle(title)
    }

    /** Performs the SupportActionBar specific setup of the Toolbar. */
    private fun Toolbar.setupSupportActionBar(activity: AppCompatActivity, shouldHaveBackButton: Boolean) {
        activity.setSupportActionBar(this)
        activity.supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(shouldHaveBackButton)
        }
    }

    /** Performs the setup for the fullscreen button. */
    private fun Toolbar.setupFullscreenButton() {
        // A layout without an expand button is allowed; the null is ignored below.
        val expandButton = findViewById<Button>(R.id.expand_button)

        // With no communicator set, the fullscreen button is hidden.
        val shouldShowExpandButton = toolbarCommunicator?.shouldShowFullscreenButton() ?: false
        expandButton?.visibility = if (shouldShowExpandButton) View.VISIBLE else View.GONE

        // The communicator is read at click time, so one assigned after setup still receives
        // presses.
        expandButton?.setOnClickListener { toolbarCommunicator?.onFullscreenButtonPressed() }
    }

    /** Sets the title of the toolbar. */
    private fun Toolbar.setupTitle(title: String) {
        // Unlike the expand button, the title view must exist in the toolbar, or this throws.
        findViewById<TextView>(R.id.currentTabTitle).text = title
    }
}

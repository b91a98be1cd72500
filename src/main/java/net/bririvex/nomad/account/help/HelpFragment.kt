/*
 * Shows the help pages in the account web view, loading one of two help URLs built from the
 * default base URL plus a string resource. On every resume it titles the toolbar Help again.
 */
package net.bririvex.nomad.account.help

import android.content.res.Resources
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import net.bririvex.nomad.R
import net.bririvex.nomad.account.AccountContracts
import net.bririvex.nomad.account.web.AccountWebFragment
import net.bririvex.utils.MiscUtils
import net.bririvex.utils.extensions.findViewById

open class HelpFragment : AccountWebFragment(), AccountContracts.HelpContract.View {

	fun setWebViewUrl(shouldShowPhotogrammetryHelp: Boolean, resources: Resources) {
		val urlResId =
			if (shouldShowPhotogrammetryHelp) R.string.preferences_help_photogrammetry_URL
			else R.string.preferences_help_URL
		setWebViewUrl(MiscUtils.getDefaultBaseUrl() + resources.getString(urlResId))
	}

	override fun onResume() {
		super.onResume()
		setupToolbar()
	}

	override fun getOfflineMessage() = resources.getString(R.string.offline_message_help)

	private fun setupToolbar() {
		val title = resources.getString(R.string.help)
		// is_tablet true gives showBackButton false, so only phone layouts get a back arrow on
		// this toolbar.
		val showBackButton = !resources.getBoolean(R.bool.is_tablet)

		findViewById<Toolbar>(R.id.toolbar).let {
			setup(it, activity as AppCompatActivity, title, showBackButton)
		}
	}
}

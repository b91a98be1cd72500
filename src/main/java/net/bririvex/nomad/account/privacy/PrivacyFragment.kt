/*
 * Shows the privacy page in the shared account web view. It gives the page its start URL, its
 * offline text and a toolbar titled for privacy.
 */
package net.bririvex.nomad.account.privacy

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import net.bririvex.nomad.R
import net.bririvex.nomad.account.AccountContracts
import net.bririvex.nomad.account.web.AccountWebFragment
import net.bririvex.utils.extensions.findViewById

class PrivacyFragment : AccountWebFragment(), AccountContracts.PrivacyContract.View {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The URL is set only on first creation. After a restore, the parent's onCreate has
        // already read the saved URL, and setting it here would overwrite that.
        if (savedInstanceState == null) {
            setWebViewUrl("https://www.company.example/legal/privacy")
        }
    }

    override fun onResume() {
        super.onResume()
        setupToolbar()
    }

    override fun getOfflineMessage(): String {
        return resources.getString(R.string.offline_message_privacy)
    }

    private fun setupToolbar() {
        val tabTitle = resources.getString(R.string.privacy)
        // Phones get an up button in the toolbar; tablets, where is_tablet is true, do not.
        val shouldHaveBackButton = !resources.getBoolean(R.bool.is_tablet)

        setup(findViewById<Toolbar>(R.id.toolbar),
                activity as AppCompatActivity, tabTitle, shouldHaveBackButton)
    }
}

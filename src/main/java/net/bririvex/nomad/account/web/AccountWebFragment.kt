/*
 * Base fragment that shows one account web page in a WebView, with an offline text view shown in
 * its place when there is no connection. Subclasses supply the start URL and the offline message.
 * A presenter set through setPresenter is told the view is active on each resume and inactive when
 * the view is destroyed. switchToOnline and switchToOffline swap the WebView and the offline text.
 * The current URL is saved in the instance state without the embedded query and read back in
 * onCreate; switchToOnline adds that query again before loading.
 */
package net.bririvex.nomad.account.web

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.bririvex.nomad.R
import net.bririvex.nomad.account.AccountContracts
import net.bririvex.nomad.account.toolbar.ToolbarCommunicator
import net.bririvex.nomad.account.toolbar.ToolbarInitializer
import net.bririvex.utils.CustomWebViewClient
import net.bririvex.utils.extensions.findViewById

abstract class AccountWebFragment : Fragment(), AccountContracts.AccountWebContract.View, ToolbarInitializer {

    private var presenter: AccountContracts.AccountWebContract.Presenter? = null
    /**
     * Kept without the embedded query; null until a subclass sets it or a saved state restores it.
     */
    private var webViewUrl: String? = null

    override var toolbarCommunicator: ToolbarCommunicator? = null

    /**
     * Any presenter that is not an AccountWebContract.Presenter makes this cast throw.
     */
    override fun setPresenter(presenter: AccountContracts.BasePresenter) {
        this.presenter = presenter as AccountContracts.AccountWebContract.Presenter
    }

    fun setWebViewUrl(url: String) {
        this.webViewUrl = url
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            webViewUrl = savedInstanceState.getString(WEB_VIEW_URL_KEY)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_accounts_web, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The WebView client and JavaScript are set up on every resume, before the presenter hears
        // that the view is active.
        setupWebView()
        presenter?.apply { onViewActive() }
        findViewById<TextView>(R.id.offline_text_view).text = this.getOfflineMessage()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (isDetached) return
        // The embedded query is left out of the saved URL; switchToOnline adds it again
        // when the page is loaded.

        // The view is gone while the fragment is on the back stack; then the known URL is kept.
        val url = if (view != null) getWebView().url else null
        // For example, a page whose query is embedded=true&lang=de is saved with only lang=de. A
        // blank offline page or a missing view saves webViewUrl instead.
        outState.putString(
            WEB_VIEW_URL_KEY,
            url?.takeIf { it != "about:blank" }?.let { removeEmbeddedQuery(it) } ?: webViewUrl
        )
    }

    /**
     * Rebuilds the query from every parameter except the embedded key, keeping repeated values in
     * their order.
     */
    private fun removeEmbeddedQuery(url: String): String {
        val uri = Uri.parse(url)
        val builder = uri.buildUpon().clearQuery()
        uri.queryParameterNames.filter { it != EMBEDDED_QUERY_KEY }.forEach { name ->
            uri.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
        }
        return builder.build().toString()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.apply { onViewInactive() }
        // Cleared here, so a new presenter must be set before the next resume for onViewActive to
        // be called.
        presenter = null
    }

    private fun setupWebView() {
        val webView = getWebView()
        webView.settings.javaScriptEnabled = true
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        webView.webViewClient = CustomWebViewClient(progressBar)
    }

    abstract fun getOfflineMessage(): String

    private fun getWebView(): WebView {
        return findViewById(R.id.web_view)
    }

    override fun switchToOnline() {
        val url = Uri.parse(webViewUrl).buildUpon()

        // Always add the embedded query to notify that the page is currently in an embedded view.
        (url.appendQueryParameter(EMBEDDED_QUERY_KEY, EMBEDDED_QUERY_VALUE)).build().toString().run {

            getWebView().apply {
                loadUrl(this@run)
                visibility = View.VISIBLE
            }
        }

        findViewById<TextView>(R.id.offline_text_view).visibility = View.GONE
    }

    override fun switchToOffline() {
        getWebView().apply {
            // The blank page stops the current one; onSaveInstanceState then ignores it and keeps
            // webViewUrl.
            loadUrl("about:blank")
            visibility = View.GONE
        }
        findViewById<TextView>(R.id.offline_text_view).visibility = View.VISIBLE
    }

    companion object {
        private const val EMBEDDED_QUERY_KEY = "embedded"
        private const val EMBEDDED_QUERY_VALUE = "true"

        const val WEB_VIEW_URL_KEY = "WebViewUrl"
        /**
         * The embedded query in the form it takes after another parameter, with a leading
         * ampersand.
         */
        const val EMBEDDED_SUFFIX = "&$EMBEDDED_QUERY_KEY=$EMBEDDED_QUERY_VALUE"
    }
}

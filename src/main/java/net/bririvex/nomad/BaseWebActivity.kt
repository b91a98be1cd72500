/*
 * Shows a web page whose URL arrives in the url_to_load extra, swapping between the web view and
 * an offline message as NetworkState reports connectivity while the activity is resumed.
 * switchToOnline installs a CustomWebViewClient bound to the progress bar and loads the URL, and
 * switchToOffline blanks the page. Session cookies are set up in onCreate and removed only when
 * the activity finishes.
 */
package net.bririvex.nomad

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import net.bririvex.genericutils.connectivity.ConnectivityChangesConsumer
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.share.WebViewCookieHandler
import net.bririvex.utils.CustomWebViewClient
import net.bririvex.utils.StringExtensions

class BaseWebActivity : AppCompatActivity(), ConnectivityChangesConsumer {
    private var urlToLoad: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_web)

        // A missing extra leaves urlToLoad null; otherwise the URL is passed through
        // appendIfMissing with "&embedded=true".
        urlToLoad = intent.getStringExtra("url_to_load")?.let { with(StringExtensions) { it.appendIfMissing("&embedded=true") } }
        setupActionBar()
        initWebViewUI()
    }

    override fun onResume() {
        super.onResume()
        NetworkState.startMonitoring()
        NetworkState.addConsumer(this)
    }

    override fun onPause() {
        super.onPause()
        // Cookies survive ordinary pauses and recreation and are cleared only when the activity is
        // finishing.
        if (isFinishing) {
            WebViewCookieHandler.removeCookies()
        }
        NetworkState.removeConsumer(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving and restoring the WebView state keeps its page history across activity
        // recreation.
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    override fun switchToOnline() {
        webView.webViewClient = CustomWebViewClient(findViewById<View>(R.id.progressBar) as ProgressBar)
        webView.loadUrl(urlToLoad)
        webView.visibility = View.VISIBLE
        findViewById<TextView>(R.id.offline_text_view).visibility = View.GONE
    }

    override fun switchToOffline() {
        webView.loadUrl("about:blank")
        webView.visibility = View.GONE
        findViewById<TextView>(R.id.offline_text_view).visibility = View.VISIBLE
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    private fun initWebViewUI() {
        WebViewCookieHandler.handleSessionCookie()
        webView.settings.javaScriptEnabled = true
    }

    /**
     * The web view is looked up on every access, so it can be used only after setContentView in
     * onCreate.
     */
    private val webView: WebView
        get() = findViewById(R.id.webView)
}

/*
 * Hosts a web page in a non-cancelable dialog fragment and connects it to native code in both
 * directions. On view creation, setup finds the web view and spinner, enables JavaScript, and
 * installs a client that sends every navigation other than the base web-views URL to the
 * subclass's handleDialogEvents, together with the JSON from the fragment arguments. Native code
 * calls into the page by wrapping parameters with a task id and evaluating a prefixed JavaScript
 * function. openWebDialog builds that payload for opening a named dialog. showOfflineMode and
 * showOnlineMode swap between the web view and a fading offline notice.
 */
package net.bririvex.nomad.share

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import net.bririvex.nomad.R
import net.bririvex.utils.MiscUtils
import net.bririvex.utils.extensions.findViewById
import org.json.JSONArray
import org.json.JSONObject

const val DIALOG_NAME_JSON_KEY ="name"
const val ITEMS_JSON_KEY ="items"
private const val TASK_ID_JSON_KEY = "task_id"
private const val PARAMS_JSON_KEY = "params"
private const val OPEN_DIALOG_JS_FUNCTION = "openDialog"
/**
 * Prepended to every function name in executeJSFunction, so openDialog runs as
 * Webview.v1.openDialog(...).
 */
private const val WEB_VIEW_PREFIX = "Webview.v1."
const val PUBLISH_PROGRESS_JS_FUNCTION = "publishProgressEvent"

// Task id used by default for JS calls.
const val MAIN_TASK_ID = 1

abstract class BaseWebFragment : DialogFragment() {

    companion object {
        const val JSONDATA_KEY = "json_data_key"
        const val URL_KEY = "url_to_load"
    }

    /**
     * dialogName is the value sent under the name key when openWebDialog asks the page to show
     * that dialog.
     */
    enum class WebViewDialog(val dialogName: String) {
        SHARE_DIALOG("dialog-share"),
        STATUS_DIALOG("dialog-progress"),
        SHARE_LINK_DIALOG("dialog-manage-links")
    }

    private lateinit var webSettings: WebSettings
    private lateinit var progressBar: View
    lateinit var webView: WebView
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_base_web, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the client built in getWebClient, so later navigations no longer reach
        // handleDialogEvents.
        webView.webViewClient = null
    }

    fun showProgressSpinner() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgressSpinner() {
        progressBar.visibility = View.INVISIBLE
    }

    abstract fun handleDialogEvents(url: String, jsonData: String)

    private fun setup() {
        webView = findViewById(R.id.base_web_view)
        view?.let { progressBar = it.findViewById(R.id.progressBar) }
        dialog?.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
        initWebViewUI()
        val data = arguments?.getString(JSONDATA_KEY)
        // Without JSON arguments the client is null, and no URL is routed to handleDialogEvents.
        webView.webViewClient = data?.let { getWebClient(it) }
    }

    private fun getWebClient(jsonData: String): WebViewClient =
        object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Only the base web-views page loads normally. Any other URL is treated as an
                // event from the page, handled here, and blocked by returning true.
                val shouldOverride = url != requireContext().getString(R.string.web_views_url, MiscUtils.getDefaultBaseUrl())
                if (shouldOverride) handleDialogEvents(url, jsonData)
                return shouldOverride
            }
        }

    protected fun openWebDialog(dialog: WebViewDialog, initialData: String) {
        val jsonObject = JSONObject()
        val emptyJsonArray = JSONArray()
        // Empty data becomes an empty items array. Otherwise initialData must parse as a JSON
        // array, or JSONArray throws.
        val jsonArray = if (initialData.isNullOrEmpty().not()) JSONArray(initialData) else emptyJsonArray
        jsonObject.put(DIALOG_NAME_JSON_KEY, dialog.dialogName)
        jsonObject.put(ITEMS_JSON_KEY, jsonArray)
        val data = jsonObject.toString()
        executeJSFunction(OPEN_DIALOG_JS_FUNCTION, data)
    }

    protected fun executeJSFunction(functionName: String, params: String, taskId: Int = MAIN_TASK_ID) {
        val jsonObject = JSONObject()
        jsonObject.put(TASK_ID_JSON_KEY, taskId)
        // params must be a JSON object string. For example, taskId 1 and {"a":2} give
        // Webview.v1.fn({"task_id":1,"params":{"a":2}}). The script's return value is ignored.
        jsonObject.put(PARAMS_JSON_KEY, JSONObject(params))
        val jsString = "${WEB_VIEW_PREFIX}$functionName($jsonObject)"
        webView?.apply {
            evaluateJavascript(jsString, null)
        }
    }

    fun showOfflineMode(offlineTextView: TextView): Unit =
        with (offlineTextView) {
            // Clears the loaded page before hiding the web view behind the offline notice.
            webView?.loadUrl("about:blank")
            webView?.visibility = View.GONE
            hideProgressSpinner()
            val anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in)
            visibility = View.VISIBLE
            showAnimation(offlineTextView, anim, { visibility = View.GONE }, { visibility = View.VISIBLE })
            view?.setBackgroundColor(Color.WHITE)
        }

    fun showOnlineMode(offlineTextView: TextView) =
        with (offlineTextView) {
            webView?.visibility = View.VISIBLE
            hideProgressSpinner()
            val anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out)
            showAnimation(offlineTextView, anim,  { visibility = View.GONE })
        }

    private fun showAnimation(animatedTextView: TextView, animation: Animation, startAction: () -> Unit = {}, endAction: () -> Unit = {}) {
        animation.apply {
            // The fixed 400 ms overrides the duration from the animation resource. Omitted actions
            // default to no-ops.
            duration = 400
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) = Unit
                override fun onAnimationEnd(animation: Animation) = endAction()
                override fun onAnimationStart(animation: Animation) = startAction()
            })
        }
        animatedTextView.startAnimation(animation)
    }

    private fun initWebViewUI() {
        // The session cookie is handled only while the fragment is attached to an activity.
        activity?.let { WebViewCookieHandler.handleSessionCookie() }
        webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.loadsImagesAutomatically = true
    }
}

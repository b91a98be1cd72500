/*
 * Hosts a share dialog inside a WebView, where the page signals each user action by loading a
 * marker URL. handleDialogEvents and handleShareLinkDialogAction match those URLs and then call
 * the host listener, notify the view model, show a toast or set a back-stack flag kept in the
 * arguments bundle. onViewCreated fixes the dialog type, sets the offline text and starts
 * observing the view model's state. The Online state loads the page, WebViewReady asks the view
 * model for file assets built from the JSON argument, and FileListLoaded opens the web dialog with
 * that file JSON. onAttach binds the listener from the parent fragment or the context, and
 * onDetach sends one last close callback before clearing it.
 */
package net.bririvex.nomad.share

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import net.bririvex.nomad.BaseWebActivity
import net.bririvex.nomad.R
import net.bririvex.utils.MiscUtils
import net.bririvex.utils.ToastCreator
import net.bririvex.utils.extensions.findViewById
import org.json.JSONObject

class ShareFragment : BaseWebFragment() {

    /**
     * Callbacks to the host; the OK and close callbacks carry the view model's file assets, and
     * the click callback carries the WebView's window token.
     */
    interface OnWebViewInteractionListener {
        fun onWebViewOkClick(sharedFiles: List<FileAssetWrapper>)
        fun onWebViewCloseClick(sharedFiles: List<FileAssetWrapper>)
        fun onWebViewClick(binder: IBinder)
    }

    companion object {
        const val SHARE_DIALOG = "SHARE_DIALOG"
        const val SHARE_LINK_DIALOG = "SHARE_LINK_DIALOG"
        const val DIALOG_TYPE_KEY = "DIALOG_TYPE_KEY"
        const val HAS_BACK_STACK_KEY = "HAS_BACK_STACK_KEY"
        const val PARENT_IS_FRAGMENT = "parent_is_fragment"
        @JvmStatic
        val FRAGMENT_TAG = "ShareFragment"

        @JvmStatic
        fun newInstance(jsonData: String, url: String, parentIsFragment: Boolean, dialogType: String) = ShareFragment().apply {
            arguments = Bundle().apply {
                putString("json_data_key", jsonData)
                putString("url_to_load", url)
                putBoolean(PARENT_IS_FRAGMENT, parentIsFragment)
                putString(DIALOG_TYPE_KEY, dialogType)
                putBoolean(HAS_BACK_STACK_KEY, false)
            }
        }
    }

    private val webViewReadyUrl: String = "webview.v1/event/ready"
    /**
     * Matched with contains, so any text may follow this marker in the URL.
     */
    private val okPressedAction: String = "webview.v1/task/1?status=success&result=dialog_closed"
    /**
     * Matched with endsWith, so it only matches when nothing comes after the trailing "data=".
     */
    private val closePressedAction: String = "webview.v1/task/1?status=success&result=dialog_dismissed&data="
    private lateinit var dialog: WebViewDialog
    /**
     * The same id goes to the dismiss JS call and into the dialog_dismiss_url string, so the
     * page's reply to that call can be recognised.
     */
    private val additionalTaskId: Int = 2
    private var listener: OnWebViewInteractionListener? = null
    private val viewModel: ShareViewModel by lazy {
        ViewModelProviders.of(this).get(ShareViewModel::class.java)
    }

    private val dismissDialogJsFunction: String by lazy {
        "publishDismissDialogEvent"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The type must be SHARE_DIALOG or SHARE_LINK_DIALOG, because getOfflineMessage and
        // getWebViewDialogFromString throw on any other value.
        val dialogType = arguments?.getString(DIALOG_TYPE_KEY)!!
        view.findViewById<TextView>(R.id.offline_message).text = getOfflineMessage(dialogType)
        // This must be assigned before observing, because FileListLoaded and onDetach both read
        // dialog.
        dialog = getWebViewDialogFromString(dialogType)
        observeViewModelChanges()
        webView?.let { webView ->
            webView.setOnClickListener {
                listener?.let {
                    it.onWebViewClick(webView.windowToken)
                }
            }
            webView.requestFocus()
            overrideBackPress(webView)
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewActive()
        activity?.run {
            WebViewCookieHandler.handleSessionCookie()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Defaults to false when there are no arguments, which binds the listener to the context.
        val isParentFragment = arguments?.run { getBoolean(PARENT_IS_FRAGMENT) } ?: false
        when {
            isParentFragment -> parentFragment
            else -> context
        }.let {
            if (it is OnWebViewInteractionListener) {
                listener = it
            } else {
                throw RuntimeException("$context must implement OnFragmentViewInteractionListener")
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // For SHARE_DIALOG the host gets an empty list, and for SHARE_LINK_DIALOG it gets the file
        // assets currently held by the view model.
        when (dialog) {
            WebViewDialog.SHARE_DIALOG -> listener?.onWebViewCloseClick(ArrayList())
            WebViewDialog.SHARE_LINK_DIALOG -> listener?.onWebViewCloseClick(viewModel.fileAssets)
            else -> {
                throw RuntimeException("The ${dialog.dialogName} should be one of these: $SHARE_DIALOG, $SHARE_LINK_DIALOG.")
            }
        }
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.onViewInactive()
        // The observer is registered with the fragment as owner, so it is removed here to stop
        // state callbacks once the view is gone.
        viewModel.viewState.removeObservers(this)
    }

    override fun handleDialogEvents(url: String, jsonData: String) {
        // Branches are tried in order, and any URL that is not an OK, close or ready marker falls
        // through to the share-link handler.
        when {
            url.contains(okPressedAction) -> listener?.onWebViewOkClick(viewModel.fileAssets)

            url.endsWith(closePressedAction) -> listener?.onWebViewCloseClick(viewModel.fileAssets)

            url.endsWith(webViewReadyUrl) -> viewModel.onWebViewReady()
            else -> handleShareLinkDialogAction(url)
        }
    }

    private fun handleShareLinkDialogAction(url: String) {
        when {
            // Uses startsWith because the help URL is the base URL plus a path, and the page may
            // add more after it; the help opens in a separate activity and the flag is reset.
            url.startsWith(composeHelpPressedAction()) -> {
                startHelpActivity()
                setWebViewHasBackStack(false)
            }
            // Both the copied-link event and the QR-copy event show the same copied toast.
            url.endsWith(getString(R.string.copied_to_clipboard_url)) -> ToastCreator.showToast(getString(R.string.copied_to_clipboard))
            url.endsWith(getString(R.string.copy_qr_clicked)) -> ToastCreator.showToast(getString(R.string.copied_to_clipboard))
            url.endsWith(getString(R.string.copy_qr_failed)) -> ToastCreator.showToast(getString(R.string.copy_to_clipboard_failed))
            url.endsWith(getString(R.string.copy_qr_not_supported)) -> ToastCreator.showToast(getString(R.string.copy_to_clipboard_not_supported))
            // Confirming a link delete or starting an email opens an inner step in the page, so
            // back must now go to the page and not dismiss the fragment.
            url.endsWith(getString(R.string.confirm_link_delete_btn_pressed_url)) -> setWebViewHasBackStack(true)
            url.endsWith(getString(R.string.compose_email_btn_pressed_url)) -> setWebViewHasBackStack(true)
            // This matches the page's answer to the dismiss JS call made by
            // handleFakeOnBackPressed with task id 2, and it ends the inner step.
            url.endsWith(getString(R.string.dialog_dismiss_url, additionalTaskId)) -> setWebViewHasBackStack(false)
            url.endsWith(getString(R.string.email_sent_url)) -> setWebViewHasBackStack(false)
            url.endsWith(getString(R.string.cancel_email_url)) -> setWebViewHasBackStack(false)
            url.endsWith(getString(R.string.deleted_link_url)) -> setWebViewHasBackStack(false)
            url.endsWith(getString(R.string.cancel_delete_link_url)) -> setWebViewHasBackStack(false)
        }
    }

    private fun observeViewModelChanges() {
        viewModel.viewState.observe(this) {
            val offlineView = findViewById<TextView>(R.id.offline_message)

            // Steps run in this order: Online loads the page, the page's ready event reaches the
            // view model, WebViewReady refreshes the assets, and FileListLoaded opens the dialog.
            when (it) {
                ShareDialogState.WebViewReady -> {
                    showProgressSpinner()
                    // The spinner is hidden only when FileListLoaded arrives.
                    viewModel.refreshFileAssets(arguments?.getString("json_data_key")!!)
                }
                is ShareDialogState.FileListLoaded -> {
                    openWebDialog(dialog, it.filesJson)
                    hideProgressSpinner()
                }
                ShareDialogState.Offline -> showOfflineMode(offlineView)
                ShareDialogState.Online -> {
                    showOnlineMode(offlineView)
                    loadUrl()
                }
            }
        }
    }

    private fun loadUrl() {
        webView?.loadUrl(arguments?.getString("url_to_load"))
    }

    /**
     * A back press sends ACTION_DOWN then ACTION_UP; only the UP is consumed and handled, so one
     * press runs the handler once.
     */
    private fun overrideBackPress(view: WebView) =
            view.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.action == KeyEvent.ACTION_UP) {
                    handleFakeOnBackPressed()
                    true
                } else {
                    false
                }
            }

    // Steps back inside the web dialog while it has its own back stack, otherwise closes the fragment
    private fun handleFakeOnBackPressed() {
        // The flag becomes true only after a delete confirmation or an email compose event, and
        // becomes false again when those steps end.
        if (arguments?.getBoolean(HAS_BACK_STACK_KEY) == true) {
            // The payload has the form {"name": <dialogName>}, so the page knows which dialog
            // should step back.
            val jsonMessage = composeJsonForClosingDialog(dialog.dialogName)
            executeJSFunction(dismissDialogJsFunction, jsonMessage, additionalTaskId)
        } else {
            dismiss()
        }
    }

    private fun setWebViewHasBackStack(hasBackStack: Boolean) {
        // The flag is kept in the arguments bundle, so handleFakeOnBackPressed reads the latest
        // value.
        arguments?.putBoolean(HAS_BACK_STACK_KEY, hasBackStack)
    }

    private fun composeJsonForClosingDialog(name: String): String {
        val json = JSONObject()
        json.put("name", name)
        return json.toString()
    }

    private fun getOfflineMessage(dialogType: String) = when (dialogType) {
        SHARE_DIALOG -> getString(R.string.offline_message_share)
        SHARE_LINK_DIALOG -> getString(R.string.offline_message_share_link)
        else -> throw RuntimeException("Fix your code! The $dialogType should be defined everywhere.")
    }

    private fun getWebViewDialogFromString(dialogType: String) = when (dialogType) {
        SHARE_DIALOG -> WebViewDialog.SHARE_DIALOG
        SHARE_LINK_DIALOG -> WebViewDialog.SHARE_LINK_DIALOG
        else -> throw RuntimeException("Fix your code! The $dialogType is not part of the enum WebViewDialog.")
    }

    private fun startHelpActivity() {
        Intent(requireContext(), BaseWebActivity::class.java).apply {
            // The help URL is the default base URL, then the share-link help path, then the app
            // suffix string.
            putExtra("url_to_load", composeHelpPressedAction() + getString(R.string.android_nomad_app_suffix))
        }.run {
            startActivity(this)
        }
    }

    private fun composeHelpPressedAction() =
            MiscUtils.getDefaultBaseUrl() + getString(R.string.share_link_help_url)
}

/*
 * Hosts a ShareFragment built from the JSON data, URL and dialog type in the launching intent. It
 * turns the fragment's close and OK callbacks and the back press into an activity result, then
 * finishes. The result code is always RESULT_OK, and the outcome is carried as CANCEL or OK in the
 * extra under activityResultKey.
 */
package net.bririvex.nomad.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.FragmentActivity

import net.bririvex.nomad.R

class ShareWrapperActivity : FragmentActivity(), ShareFragment.OnWebViewInteractionListener {

    companion object {
        @JvmStatic
        val activityResultKey = "share_activity_result"

        const val cancelResultValue = "CANCEL"

        @JvmStatic
        val okResultValue = "OK"

        @JvmStatic
        val shareActivityCode = 20
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shared_with_fragment_test)

        // After recreation the fragment manager restores the fragment, so it is added only on
        // first launch. All three extras are required, and any missing one throws.
        if (savedInstanceState == null) {
            val intentExtras = intent.extras!!
            val jsonData = intentExtras.getString("json_data_key")!!
            val shareUrl = intentExtras.getString("url_to_load")!!
            val shareDialogType = intentExtras.getString(ShareFragment.DIALOG_TYPE_KEY)!!

            val shareFragment = ShareFragment.newInstance(jsonData, shareUrl, false, shareDialogType)

            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.shared_with_dialog_frame, shareFragment, ShareFragment.FRAGMENT_TAG)
                    .commit()
        }
    }

    override fun onWebViewCloseClick(sharedFiles: List<FileAssetWrapper>) {
        setActivityResult(ShareWrapperActivity.cancelResultValue)
        finish()
    }

    override fun onWebViewOkClick(sharedFiles: List<FileAssetWrapper>) {
        setActivityResult(ShareWrapperActivity.okResultValue)
        finish()
    }

    /**
     * Callers must read the extra, because the result code alone cannot tell a cancel from an OK.
     */
    private fun setActivityResult(resultValue: String) {
        val intent = Intent()
        intent.putExtra(activityResultKey, resultValue)
        setResult(Activity.RESULT_OK, intent)
    }

    /**
     * Hides the soft keyboard attached to the given window.
     */
    override fun onWebViewClick(windowToken: IBinder) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    }

    override fun onBackPressed() {
        // The result is set before super, so it is in place when the activity finishes.
        setActivityResult(cancelResultValue)
        super.onBackPressed()
    }
}

/*
 * Builds the intent that opens a given URI, preferring a Custom Tabs browser and otherwise falling
 * back to any app in the browser category. getIntent first composes a styled Custom Tabs intent
 * and lists the activities that can handle it. It keeps only packages that also expose the Custom
 * Tabs connection service, then pins the intent to the first one. With no such package it returns
 * a plain view intent instead. Both paths set the URI and an Accept-Language header bundle through
 * the same helper.
 */
package net.bririvex.nomad.login.webview

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import net.bririvex.nomad.R
import net.bririvex.utils.MiscUtils
import java.util.Locale

class SSOWebPageIntentComposer {

    companion object {
        private const val ACTION_CUSTOM_TABS_CONNECTION =
            "android.support.customtabs.action.CustomTabsService"
    }

    fun getIntent(context: Context, uriToLoad: Uri): Intent {
        // A null from the Custom Tabs path means no installed package offers the service, so the
        // browser-selector intent is used.
        return tryToFindCustomTabsIntentHandler(context, uriToLoad) ?: composeDefaultBrowserIntent(
            uriToLoad)
    }

    private fun tryToFindCustomTabsIntentHandler(context: Context, uriToLoad: Uri): Intent? {
        val customTabsIntent = composeCustomTabsIntent(uriToLoad, context)
        val customTabsPackageName =
            collectAllPackagesSupportingCustomTab(context.packageManager, customTabsIntent).firstOrNull()
        return customTabsPackageName?.let {
            // Pinning the package limits resolution to that one app.
            customTabsIntent.setPackage(it)
            customTabsIntent
        }
    }

    private fun composeDefaultBrowserIntent(uriToLoad: Uri): Intent {
        val browserIntent = Intent(Intent.ACTION_VIEW).apply {
            // The system resolves the target app through this selector (main action plus browser
            // category), while the delivered intent still carries the view action and URI.
            selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
        }
        return attachLoginDataAndHeaders(browserIntent, uriToLoad)
    }

    private fun composeCustomTabsIntent(uriToLoad: Uri, context: Context): Intent {
        val intentBuilder = CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(context, R.color.VWBlack))
                .setStartAnimations(context,
                    R.anim.slide_in_right,
                    R.anim.slide_out_left)
                .setExitAnimations(context,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right)

        val customTabsIntent = intentBuilder.build().intent
        // The URI is set here, before the activity query, so only apps that handle this URI's
        // scheme are counted.
        return attachLoginDataAndHeaders(customTabsIntent, uriToLoad)
    }

    private fun attachLoginDataAndHeaders(intent: Intent, uriToLoad: Uri): Intent {
        intent.data = uriToLoad
        // Browser.EXTRA_HEADERS holds header name/value pairs that a browser may add to its
        // request for the URI.
        intent.putExtra(Browser.EXTRA_HEADERS, prepareHeadersBundle())
        return intent
    }

    private fun prepareHeadersBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("Accept-Language",
            MiscUtils.getLanguageCodeForCookie(Locale.getDefault()))
        return bundle
    }

    private fun collectAllPackagesSupportingCustomTab(
        packageManager: PackageManager, activityIntent: Intent,
    ): List<String> {
        val resInfoList = packageManager.queryIntentActivities(activityIntent, 0)

        val packagesSupportingCustomTabs =
            resInfoList.map { it.activityInfo.packageName }.filter { packageName ->
                val serviceIntent = Intent().apply {
                    action = ACTION_CUSTOM_TABS_CONNECTION
                    setPackage(packageName)
                }
                val resolveInfos = packageManager.resolveService(serviceIntent, 0)
                // resolveService returns null when the package has no matching service.
                resolveInfos != null
            }
        return packagesSupportingCustomTabs
    }
}

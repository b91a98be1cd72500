/*
 * Sets a shared-file label's visibility and text from owner details and two flags. The view is
 * hidden only when every owner field is empty and neither flag is set. The text shows the
 * shared-link or presentation label when one applies. Otherwise it is the "shared by" prefix
 * followed by the best owner field available.
 */
package net.bririvex.nomad.filelist

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import net.bririvex.nomad.R
import net.bririvex.nomad.app.BririvexApp

object SharingInfoComposer {

    fun setupSharingTextView(
        textView: TextView,
        ownerName: String,
        ownerEmail: String,
        owner: String,
        isSharedLink: Boolean,
        isPresentation: Boolean
    ) {
        val ownerNameIsEmpty = TextUtils.isEmpty(ownerName)
        val ownerEmailIsEmpty = TextUtils.isEmpty(ownerEmail)
        val ownerIsEmpty = TextUtils.isEmpty(owner)

        // Only the all-empty, no-flag case gives GONE. A shared link with no owner data is still
        // shown.
        textView.visibility =
            if (ownerNameIsEmpty &&
                ownerEmailIsEmpty &&
                ownerIsEmpty &&
                !isSharedLink &&
                !isPresentation) {
                View.GONE
            } else {
                View.VISIBLE
            }

        textView.text = run {
            val ctx = BririvexApp.getAppContext()
            // isSharedLink is checked first, so it wins when both flags are true.
            when {
                isSharedLink -> ctx.getString(R.string.shared_link)
                isPresentation -> ctx.getString(R.string.presentation)
                else -> {
                    // The fallback order is ownerName, then ownerEmail, then owner. For example,
                    // an empty ownerName with ownerEmail "a@b" gives the prefix followed by "a@b".
                    val email = if (ownerNameIsEmpty && ownerEmailIsEmpty) {
                        owner
                    } else if (ownerNameIsEmpty) {
                        ownerEmail
                    } else {
                        ownerName
                    }

                    "${ctx.getString(R.string.filelist_shared_by_email)} $email"
                }
            }
        }
    }
}

// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links, not served by an open
// registry). There is no Firebase backend here: the link handed to the app is the data URI of the
// intent that opened it (the VIEW intent of the deep-link filter), or none when the intent has no data.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {

    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> =
        Tasks.forResult(intent.data?.let { PendingDynamicLinkData(it) })

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}

/** The link a dynamic link resolved to. */
class PendingDynamicLinkData(val link: Uri?)

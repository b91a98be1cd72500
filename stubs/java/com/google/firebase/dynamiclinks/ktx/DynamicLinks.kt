// Stand-in for com.google.firebase:firebase-dynamic-links-ktx (not served by an open registry):
// the `Firebase.dynamicLinks` accessor the deep-link activity calls.
package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()

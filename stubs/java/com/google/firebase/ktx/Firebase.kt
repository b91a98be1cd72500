// Stand-in for Firebase's Kotlin entry point (com.google.firebase:firebase-common-ktx), which no open
// registry serves: only the `Firebase` receiver that the dynamic-links extension hangs on.
package com.google.firebase.ktx

object Firebase

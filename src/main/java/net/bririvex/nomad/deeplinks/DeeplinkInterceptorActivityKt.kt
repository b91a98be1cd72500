@file:JvmName("DeeplinkInterceptorActivityKt")

package net.bririvex.nomad.deeplinks

/**
 * Intent extra key; its value is the deeplink as a string.
 */
const val SHAREABLE_LINK_URI_INTENT_EXTRA = "DeeplinkUri" //key in intent extras

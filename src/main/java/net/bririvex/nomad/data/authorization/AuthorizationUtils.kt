/*
 * Builds "Token "-prefixed Authorization header values and tests a header for that prefix.
 */
package net.bririvex.nomad.data.authorization

fun convertAccessTokenToAuthorizationHeader(accessToken: String): String
        = "Token $accessToken"

fun isAccessToken(accessToken: String): Boolean
        = accessToken.startsWith("Token ")

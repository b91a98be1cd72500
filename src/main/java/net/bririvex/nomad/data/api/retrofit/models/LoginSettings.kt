/*
 * Holds login and authentication settings read from JSON by Gson, with each property bound to its
 * snake_case key by @SerializedName. The nested NotifyChannels object and the two redirect URI
 * lists are filled the same way.
 */
package net.bririvex.nomad.data.api.retrofit.models

import com.google.gson.annotations.SerializedName

/**
 * Gson sets these fields by reflection rather than through the constructor. A key missing from the
 * JSON can therefore leave a property declared non-null as null at runtime. Being a data class,
 * two instances are equal when every field, including both lists, matches.
 */
data class LoginSettings(
    @SerializedName("forgot_password_page")
    val forgotPasswordPage: String,
    @SerializedName("login_server")
    val loginServer: String,
    @SerializedName("login_server_csrf_name")
    val loginServerCsrfName: String,
    @SerializedName("login_server_session_name")
    val loginServerSessionName: String,
    @SerializedName("login_url")
    val loginUrl: String,
    @SerializedName("login_with_server_auth_code")
    val loginWithServerAuthCode: String,
    @SerializedName("login_with_token_url")
    val loginWithTokenUrl: String,
    @SerializedName("logout_url")
    val logoutUrl: String,
    @SerializedName("nomad_android_client_id")
    val nomadAndroidClientId: String,
    @SerializedName("nomad_ios_client_id")
    val nomadIosClientId: String,
    @SerializedName("notify_channels")
    val notifyChannels: NotifyChannels,
    @SerializedName("notify_server")
    val notifyServer: String,
    @SerializedName("oauth2_android_nomad_redirect_uris")
    val oauth2AndroidNomadRedirectUris: List<String>,
    @SerializedName("oauth2_authorize_uri")
    val oauth2AuthorizeUri: String,
    @SerializedName("oauth2_ios_nomad_redirect_uris")
    val oauth2IosNomadRedirectUris: List<String>,
    @SerializedName("oauth2_token_uri")
    val oauth2TokenUri: String,
    @SerializedName("oauth2_revoke_token_uri")
    val oauth2RevokeTokenUri: String,
    @SerializedName("register_url")
    val registerUrl: String,
)

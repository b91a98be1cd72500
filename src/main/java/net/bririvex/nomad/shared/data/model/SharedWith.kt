/*
 * Gson-mapped sharing recipient; login and username may be null, and toUIUserModel passes them on
 * unchanged along with email.
 */
package net.bririvex.nomad.shared.data.model

import com.google.gson.annotations.SerializedName

data class SharedWith(
    @SerializedName("email") val email: String,
    @SerializedName("permissions") val permissions: List<String>,
    @SerializedName("has_joined") val hasJoined: Boolean,
    @SerializedName("login") val login: String?,
    @SerializedName("username") val username: String?
)

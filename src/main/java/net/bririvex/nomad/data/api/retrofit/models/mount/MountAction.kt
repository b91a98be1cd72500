/*
 * Holds one action string, sent or read under the JSON key "action".
 */
package net.bririvex.nomad.data.api.retrofit.models.mount

import com.google.gson.annotations.SerializedName

data class MountAction (
    @SerializedName("action")
    val action: String
)

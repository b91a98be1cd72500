/*
 * Describes how a resource is shared: the is_shared flag, optional link details, recipients, the
 * last share date and a visit count, each mapped from its JSON key.
 */
package net.bririvex.nomad.data.api.retrofit.models.shareinfo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.Date

import net.bririvex.nomad.shared.data.model.SharedWith

data class SharingInfo(

    @Expose
    @SerializedName("is_shared")
    val isShared: Boolean,

    @Expose
    @SerializedName("link")
    val link: String?,

    @Expose
    @SerializedName("link_uuid")
    val linkUuid: String?,

    @Expose
    @SerializedName("link_expires")
    val linkExpires: String?,

    @Expose
    @SerializedName("shared_with")
    val sharedWith: List<SharedWith>?,

    @Expose
    @SerializedName("resource_uri")
    val resourceUri: String,

    @Expose
    @SerializedName("last_share_date")
    val lastShareDate: Date?,

    @Expose
    @SerializedName("link_visits_count")
    val linkVisitsCount: Int
)

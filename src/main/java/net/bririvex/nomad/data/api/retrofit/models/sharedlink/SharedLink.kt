/*
 * Holds the fields that every shared link carries, each read from its snake_case JSON key.
 */
package net.bririvex.nomad.data.api.retrofit.models.sharedlink

import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * Open and not a data class, so subclasses add a typed asset and equality stays by reference.
 */
open class SharedLink(
    @SerializedName("owner")
    val owner: String,

    @SerializedName("owner_email")
    val ownerEmail: String,

    @SerializedName("owner_name")
    val ownerName: String,

    @SerializedName("date_created")
    val dateCreated: Date,

    @SerializedName("link")
    val link: String,

    @SerializedName("asset_type")
    val assetType: String,

    @SerializedName("resource_uri")
    val resourceUri: String
)

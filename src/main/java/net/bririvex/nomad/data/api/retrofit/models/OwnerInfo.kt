/*
 * Gson maps an owner JSON object onto these properties, each bound to the snake_case key named in
 * its @SerializedName.
 */
package net.bririvex.nomad.data.api.retrofit.models

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Only mountPoint is nullable; dateCreated is parsed using whatever Date format the Gson instance
 * is configured with.
 */
data class OwnerInfo(
    @SerializedName("owner")
    val owner: String,
    @SerializedName("owner_email")
    val ownerEmail: String,
    @SerializedName("owner_name")
    val ownerName: String,
    @SerializedName("upload_prefix")
    val uploadPrefix: String,
    @SerializedName("has_joined")
    val hasJoined: Boolean,
    @SerializedName("permission")
    val permissions: List<String>,
    @SerializedName("date_created")
    val dateCreated: Date,
    @SerializedName("mount_point")
    val mountPoint: MountPoint? = null
)

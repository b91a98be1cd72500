/*
 * Gson-mapped description of one storage mount, with each property bound to its snake_case JSON
 * key.
 */
package net.bririvex.nomad.data.api.retrofit.models

import com.google.gson.annotations.SerializedName

data class MountPoint(
    @SerializedName("storage_type")
    val storageType: String,
    @SerializedName("prefix")
    val prefix: String,
    @SerializedName("path")
    val path: String,
    @SerializedName("mount_path")
    val mountPath: String
)

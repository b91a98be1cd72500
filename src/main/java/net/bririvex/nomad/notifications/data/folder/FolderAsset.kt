/*
 * Gson model of a folder asset's owner, path and storage type, with each field marked @Expose and
 * mapped from its JSON key.
 */
package net.bririvex.nomad.notifications.data.folder

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class FolderAsset(
        @Expose
        @SerializedName("owner")
        val owner: String,
        @Expose
        @SerializedName("path")
        val path: String,
        @Expose
        @SerializedName("storage_type")
        val storageType: String
)

package net.bririvex.nomad.notifications.data.file

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The "asset" object of a file event (and of a status page link): the file's owner, path and
 * storage type. fileType is absent from file events and then stays null.
 */
data class Asset(
        @Expose
        @SerializedName("owner")
        val owner: String,
        @Expose
        @SerializedName("path")
        val path: String,
        @Expose
        @SerializedName("storage_type")
        val storageType: String,
        @Expose
        @SerializedName("file_type")
        val fileType: String? = null,
        @Expose
        @SerializedName("version_id")
        val versionId: String? = null
)

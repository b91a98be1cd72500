/*
 * Gson model for one file version record, each field mapped to the snake_case JSON key in its
 * @SerializedName; every field has a default, so a key missing from the JSON leaves null.
 */
package net.bririvex.nomad.notifications.data.jobs

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * isFolder is the only non-null field and defaults to false, so an absent is_folder key reads as
 * not a folder.
 */
data class FileVersion(
    @SerializedName("owner")
    @Expose
    val owner: String? = null,
    @SerializedName("container")
    @Expose
    val container: String? = null,
    @SerializedName("provider")
    @Expose
    val provider: String? = null,
    @SerializedName("file_type")
    @Expose
    val fileType: String? = null,
    @SerializedName("path")
    @Expose
    val path: String? = null,
    @SerializedName("id")
    @Expose
    val id: Int? = null,
    @SerializedName("version_id")
    @Expose
    val versionId: String? = null,
    @SerializedName("is_folder")
    @Expose
    val isFolder: Boolean = false,
)

/*
 * Models one file entry from the server API, with Gson filling each property from the JSON key in
 * its SerializedName annotation. The previousVersions and related lists hold more FileAsset
 * entries, so one record can carry a tree of versions and linked files. When an instance is built
 * in Kotlin code, defaults make the optional parts empty: null strings and objects, zero for the
 * sizes and id, and empty lists.
 */
package net.bririvex.nomad.data.api.retrofit.models

import com.google.gson.annotations.SerializedName
import java.util.Date
import net.bririvex.nomad.data.api.retrofit.models.shareinfo.SharingInfo
import net.bririvex.nomad.database.LocalFilesDataSource

/**
 * The last-modified time falls back to DEFAULT_SERVER_DATE from LocalFilesDataSource. Name
 * validity appears both here and inside flags, read from separate keys, so nothing keeps the two
 * equal.
 */
data class FileAsset(
        @SerializedName("version_id")
        val versionId: String? = null,

        @SerializedName("thumbnail")
        val thumbnail: String? = null,

        @SerializedName("storage_type")
        val storageType: String,

        @SerializedName("size")
        val size: Long = 0,

        @SerializedName("resource_uri")
        val resourceUri: String,

        @SerializedName("download_url")
        val downloadUrl: String? = null,

        @SerializedName("exists")
        val exists: Boolean,

        @SerializedName("is_name_valid")
        val isNameValid: Boolean,

        @SerializedName("last_modified")
        val serverLastModified: Date = LocalFilesDataSource.DEFAULT_SERVER_DATE,

        @SerializedName("name")
        val name: String,

        @SerializedName("prefix")
        val prefix: String,

        @SerializedName("previous_versions")
        val previousVersions: List<FileAsset> = emptyList(),

        @SerializedName("related")
        val related: List<FileAsset> = emptyList(),

        @SerializedName("id")
        val id: Long = 0,

        @SerializedName("thumbnail_3d")
        val thumbnail3d: String? = null,

        @SerializedName("full_size")
        val fullSize: Long = 0,

        @SerializedName("flags")
        val flags: Flags? = null,

        @SerializedName("file_type")
        val fileType: String? = null,

        @SerializedName("sharing_info")
        val sharingInfo: SharingInfo? = null,

        @SerializedName("src_id")
        val srcId: String? = null,

        @SerializedName("owner_info")
        val ownerInfo: OwnerInfo? = null
)

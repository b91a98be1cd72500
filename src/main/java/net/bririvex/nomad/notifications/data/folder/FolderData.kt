/*
 * Gson model describing a folder: its name, existence and validity flags, storage type, prefix,
 * Flags, owner and sharing info and resource URI, with each field marked @Expose and mapped from
 * its snake_case key.
 */
package net.bririvex.nomad.notifications.data.folder

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import net.bririvex.nomad.data.api.retrofit.models.Flags

/**
 * Gson fills these fields reflectively, so a key missing from the JSON can leave a non-null
 * property null despite its Kotlin type.
 */
data class FolderData(
        @Expose
        @SerializedName("name")
        val name: String,
        @Expose
        @SerializedName("exists")
        val exists: Boolean,
        @Expose
        @SerializedName("storage_type")
        val storageType: String,
        @Expose
        @SerializedName("is_supported")
        val isSupported: Boolean,
        @Expose
        @SerializedName("is_name_valid")
        val isNameValid: Boolean,
        @Expose
        @SerializedName("prefix")
        val prefix: String,
        @Expose
        @SerializedName("flags")
        val flags: Flags,
        @Expose
        @SerializedName("owner_info")
        val ownerInfo: Any,
        @Expose
        @SerializedName("sharing_info")
        val sharingInfo: Any,
        @Expose
        @SerializedName("resource_uri")
        val resourceUri: String
)

/*
 * Holds the server's yes-or-no checks on a file, filled by Gson from the flags object nested
 * inside a FileAsset.
 */
package net.bririvex.nomad.data.api.retrofit.models

import com.google.gson.annotations.SerializedName

/**
 * All five checks are required values with no defaults.
 */
data class Flags(
        @SerializedName("is_name_valid")
        val isNameValid: Boolean,
        @SerializedName("is_file_type_supported")
        val isFileTypeSupported: Boolean,
        @SerializedName("is_name_duplicate")
        val isNameDuplicate: Boolean,
        @SerializedName("is_supported")
        val isSupported: Boolean,
        @SerializedName("is_mounted")
        val isMounted: Boolean
)

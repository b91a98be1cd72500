/*
 * Gson model of one job result, pairing a thumbnail URL with its file data and asset under the
 * JSON keys shown.
 */
package net.bririvex.nomad.notifications.data.file

import com.google.gson.annotations.SerializedName

import net.bririvex.nomad.data.api.retrofit.models.FileAsset

data class JobCompletedResult(
        @SerializedName("thumbnail_url")
        val thumbnailUrl: String,
        @SerializedName("data")
        val data: FileAsset,
        @SerializedName("asset")
        val asset: Asset
)

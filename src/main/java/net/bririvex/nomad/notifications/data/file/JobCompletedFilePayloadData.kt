/*
 * Gson model of a completed-job file payload holding a thumbnail URL, related assets and result
 * entries, mapped from snake_case JSON keys.
 */
package net.bririvex.nomad.notifications.data.file

import com.google.gson.annotations.SerializedName

data class JobCompletedFilePayloadData(
        @SerializedName("thumbnail_url")
        val thumbnailUrl: String,
        @SerializedName("related")
        val related: List<Asset>,
        @SerializedName("results")
        val results: List<JobCompletedResult>
) : FilePayloadData()

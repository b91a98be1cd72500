/*
 * Optional job settings stored under snake_case keys and used by both Job and JobRequest; every
 * field may be null.
 */
package net.bririvex.nomad.data.api.retrofit.models.jobs

import com.google.gson.annotations.SerializedName

import net.bririvex.nomad.notifications.data.jobs.FileVersion

/**
 * srcFileVersions holds a list of source versions, apart from JobRequest's single fileVersion; Job
 * also carries its own outputLocationOwner.
 */
data class Options(
    @SerializedName("src_storage_type") val srcStorageType: String? = null,
    @SerializedName("src_file_versions") val srcFileVersions: List<FileVersion>? = null,
    @SerializedName("output_storage_type") val outputStorageType: String? = null,
    @SerializedName("output_location") val outputLocation: String? = null,
    @SerializedName("operation") val operation: String? = null,
    @SerializedName("job_name") val jobName: String? = null,
    @SerializedName("output_location_owner") val outputLocationOwner: String? = null
)

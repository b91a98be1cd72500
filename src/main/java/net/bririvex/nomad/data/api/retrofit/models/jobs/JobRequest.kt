/*
 * Body for creating a job: a required type and file version, plus optional Options that default to
 * null.
 */
package net.bririvex.nomad.data.api.retrofit.models.jobs

import com.google.gson.annotations.SerializedName

import net.bririvex.nomad.notifications.data.jobs.FileVersion

data class JobRequest(
    @SerializedName("job_type") val jobType: String,
    @SerializedName("file_version") val fileVersion: FileVersion,
    @SerializedName("options") val options: Options? = null
)

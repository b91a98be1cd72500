/*
 * Job record read from JSON; every field is nullable with a null default, so a missing key leaves
 * null.
 */
package net.bririvex.nomad.data.api.retrofit.models.jobs

import com.google.gson.annotations.SerializedName

import net.bririvex.nomad.notifications.data.jobs.JobEventData

/**
 * Extends JobEventData; outputfile is the only var here, so it can be reassigned after parsing.
 */
data class Job(
    @SerializedName("user") val user: String? = null,
    @SerializedName("vw") val vw: Int? = null,
    @SerializedName("lastUpdate") val lastUpdate: String? = null,
    @SerializedName("user_data") val userData: String? = null,
    @SerializedName("outputfile") var outputfile: String? = null,
    @SerializedName("usedFUs") val usedFUs: Double? = null,
    @SerializedName("options") val options: Options? = null,
    @SerializedName("origin") val origin: String? = null,
    @SerializedName("output_location_owner") val outputLocationOwner: String? = null
) : JobEventData()

/*
 * Maps a mount reply: the "is_mounted" flag plus a nested MountPoint read from "mount_point".
 */
package net.bririvex.nomad.data.api.retrofit.models.mount

import com.google.gson.annotations.SerializedName

import net.bririvex.nomad.data.api.retrofit.models.MountPoint

data class MountingResponse (

    @SerializedName("is_mounted")
    val isMounted: Boolean,

    @SerializedName("mount_point")
    val mountPoint: MountPoint
)

/*
 * Gson model of a folder deletion payload whose only field is the boolean under the permanent key.
 */
package net.bririvex.nomad.notifications.data.folder

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeleteFolderPayloadData(
        @Expose
        @SerializedName("permanent")
        val permanent: Boolean
) : FolderPayloadData()

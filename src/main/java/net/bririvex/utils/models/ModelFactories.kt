/*
 * Parses an Asset from the JSON text that begins at the first '{' of a URL.
 */
package net.bririvex.utils.models

import com.google.gson.Gson

import net.bririvex.nomad.notifications.data.file.Asset

object ModelFactories {

    @JvmStatic
    fun createAssetFromUrl(url: String): Asset {
        // Without a '{', indexOf returns -1 and substring throws.
        val json = url.substring(url.indexOf("{"))
        return Gson().fromJson(json, Asset::class.java)
    }

}

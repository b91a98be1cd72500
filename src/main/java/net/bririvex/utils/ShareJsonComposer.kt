
package net.bririvex.utils

import com.google.gson.GsonBuilder
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job
import net.bririvex.nomad.notifications.data.jobs.JobEventData
import net.bririvex.nomad.share.FileAssetWrapper
import net.bririvex.utils.FileInfoExtensions.toFileAsset
import org.json.JSONObject

object ShareJsonComposer {

/**
 * Compose JSON from file info object.
 *
 * @param fileInfo FileInfo object representing a file asset property
 * @return JSONObject
 */
@JvmStatic
fun composeJsonFromFileInfo(fileInfo: FileInfo): JSONObject {
    val fileAssetWrapper = FileAssetWrapper(fileInfo.toFileAsset(), fileInfo.isDirectory)
    return composeJsonFromFileAssetWrapper(fileAssetWrapper)
}

/**
 * @param fileAssetWrapper FileAssetWrapper representing a file asset and its props
 * @return JSONObject
 */
@JvmStatic
fun composeJsonFromFileAssetWrapper(fileAssetWrapper: FileAssetWrapper): JSONObject {
    // A default Gson serializes the wrapper's fields by reflection, and the string is parsed back
    // so callers get a JSONObject.
    val gsonBuilder = GsonBuilder().create()
    val jsonObject = gsonBuilder.toJson(fileAssetWrapper)
    return JSONObject(jsonObject)
}


/**
 * Builds {"type":"job","data":{"event":<JobEventData>,"item":<Job>}} and returns it as a string.
 */
@JvmStatic
fun composeJsonForServer(jobPair: Pair<JobEventData, Job>): String {
    val jobNotification = jobPair.first
    val job = jobPair.second
    val dateDeserializer = GsonBuilder().create()
    val dataItem = JSONObject()
    // Each object goes through Gson and is parsed again, so it nests as an object rather than as
    // an escaped string.
    dataItem.put("event", JSONObject(dateDeserializer.toJson(jobNotification)))
    dataItem.put("item", JSONObject(dateDeserializer.toJson(job)))

    val jsonItem = JSONObject()
    jsonItem.put("type", "job") //TODO handle others?
    jsonItem.put("data", dataItem)
    return jsonItem.toString()
}
}

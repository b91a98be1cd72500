/*
 * Converts a socket message held as an org.json JSONObject into one of the notification model
 * classes by writing it back to a JSON string and letting Gson bind it to the requested type.
 * Every method follows the same two steps with a new Gson per call, so they differ only in the
 * target class.
 */
package net.bririvex.nomad.notifications.data.base;

import com.google.gson.Gson;

import net.bririvex.nomad.notifications.data.file.CreateFilePayloadData;
import net.bririvex.nomad.notifications.data.file.DeleteFilePayloadData;
import net.bririvex.nomad.notifications.data.file.JobCompletedFilePayloadData;
import net.bririvex.nomad.notifications.data.file.NewThumbnailFilePayloadData;
import net.bririvex.nomad.notifications.data.file.NewVersionFilePayloadData;
import net.bririvex.nomad.notifications.data.folder.CreateFolderPayloadData;
import net.bririvex.nomad.notifications.data.folder.DeleteFolderPayloadData;
import net.bririvex.nomad.notifications.data.folder.RestoreFolderPayloadData;
import net.bririvex.nomad.notifications.data.jobs.JobsPayload;

import org.json.JSONObject;

public class PayloadParser {

    public static EventPayload getEventPayloadData(JSONObject payload) {
        Gson gson = new Gson();
        return gson.fromJson(payload.toString(), EventPayload.class);
    }

    public static CreateFolderPayloadData getCreateFolderPayloadDataFromMessage(JSONObject payload) {
        Gson gson = new Gson();
        return gson.fromJson(payload.toString(), CreateFolderPayloadData.class);
    }

    public static RestoreFolderPayloadData getRestoreFolderPayloadDataFromMessage(JSONObject payload) {
        Gson gson = new Gson();
        return gson.fromJson(payload.toString(), RestoreFolderPayloadData.class);
    }

    public static DeleteFolderPayloadData getDeleteFolderPayloadDataFromMessage(JSONObject payload) {
        Gson gson = new Gson();
        return gson.fromJson(payload.toString(), DeleteFolderPayloadData.class);
    }

    public static CreateFilePayloadData getCreateFilePayloadDataFromMessage(JSONObject payload) {
        Gson gson = new Gson();
        return gson.fromJson(payload.toString(), CreateFilePayloadData.class);
    }

    public static NewVersionFilePayloadData getNewVersionFilePayloadDataFromMessage(JSONObject payload) {
        Gson gson = new Gson();
        return gson.fromJson(payload.toString(), NewVersionFilePayloadData.class);
    }

    public static NewThumbnailFilePayloadData getNewThumbnailFilePayloadDataFromMessage(JSONObject payload) {
        Gson gson = new Gson();
        return gson.fromJson(payload.toString(), NewThumbnailFilePayloadData.class);
    }

    public static DeleteFilePayloadData getDeleteFilePayloadDataFromMessage(JSONObject payload) {
        Gson gson = new Gson();
        return gson.fromJson(payload.toString(), DeleteFilePayloadData.class);
    }

    public static JobCompletedFilePayloadData getJobCompletedFilePayloadDataFromMessage(JSONObject payload) {
        Gson gson = new Gson();
        return gson.fromJson(payload.toString(), JobCompletedFilePayloadData.class);
    }

    /**
     * A value whose JSON type does not fit its field, such as an object where a string field is
     * declared, makes Gson throw JsonSyntaxException out of this call.
     */
    public static JobsPayload getJobsPayloadDataFromMessage(JSONObject payload) {
        Gson gson = new Gson();
        return gson.fromJson(payload.toString(), JobsPayload.class);
    }

}

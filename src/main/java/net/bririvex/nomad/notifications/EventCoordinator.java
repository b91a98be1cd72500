/*
 * Turns server-event JSON objects pushed in through onEvent into typed payloads and exposes one
 * Flowable per kind of event. The constructor builds one shared stream and, when it is first
 * subscribed, stores the stream's emitter in fEventsWrapper; onEvent hands each object to that
 * emitter. Each object is then parsed by parsePayload, which picks a parser from the message
 * channel and the event name, and each getter narrows the stream by payload class and event
 * string.
 */
package net.bririvex.nomad.notifications;

import com.google.gson.Gson;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import net.bririvex.nomad.notifications.data.base.EventPayload;
import net.bririvex.nomad.notifications.data.base.Payload;
import net.bririvex.nomad.notifications.data.base.PayloadParser;
import net.bririvex.nomad.notifications.data.file.CreateFilePayloadData;
import net.bririvex.nomad.notifications.data.file.DeleteFilePayloadData;
import net.bririvex.nomad.notifications.data.file.JobCompletedFilePayloadData;
import net.bririvex.nomad.notifications.data.file.NewThumbnailFilePayloadData;
import net.bririvex.nomad.notifications.data.file.NewVersionFilePayloadData;
import net.bririvex.nomad.notifications.data.folder.CreateFolderPayloadData;
import net.bririvex.nomad.notifications.data.folder.DeleteFolderPayloadData;
import net.bririvex.nomad.notifications.data.folder.RestoreFolderPayloadData;
import net.bririvex.nomad.notifications.data.jobs.JobEventData;
import net.bririvex.nomad.notifications.data.jobs.JobSocketMessage;
import net.bririvex.nomad.notifications.data.jobs.JobsPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCoordinator {

    /**
     * Event names compared against the parsed event; file and folder events share "create" and
     * "delete" and are told apart only by the channel branch in parsePayload.
     */
    private static final String FILE_DELETE_EVENT = "delete";
    private static final String FILE_CREATE_EVENT = "create";
    private static final String FILE_NEW_VERSION_EVENT = "new_version";
    private static final String FILE_NEW_THUMBNAIL_EVENT = "new_thumbnail";
    private static final String FILE_JOB_COMPLETED_EVENT = "job_completed";
    /**
     * Expected server event of a jobs payload, distinct from JOB, which is matched against the
     * channel.
     */
    private static final String JOB_EVENT = "jobs";
    private static final String FILE_RELATED_FILES_ADDED_EVENT = "related_files_added";
    private static final String FOLDER_CREATE_EVENT = "create";
    private static final String FOLDER_RESTORE_EVENT = "restore";
    private static final String FOLDER_DELETE_EVENT = "delete";
    /**
     * File and folder payload fields sit under payload.data, while job messages are parsed from
     * payload alone.
     */
    private static final String PAYLOAD_JSON_KEY = "payload";
    private static final String PAYLOAD_DATA_JSON_KEY = "data";
    private static final String JOB = "job";

    public static final String TAG = "SERVER_EVENT";


    /**
     * Single-method view of the emitter, letting the constructor keep e::onNext and call it later
     * from onEvent.
     */
    interface EventsWrapper { void onEvent(JSONObject object); }

    private EventsWrapper fEventsWrapper;
    /**
     * Parsed stream that every getter builds on.
     */
    private Flowable<Payload> fEventsFlowable;

    EventCoordinator() {
        // create runs its callback only on subscription, and share subscribes upstream when the
        // first subscriber arrives and again after all have left, so fEventsWrapper is null until
        // then and is replaced on each resubscription. LATEST keeps only the newest object when
        // subscribers fall behind. map sits after share, so parsePayload runs once per subscriber
        // for each event.
        fEventsFlowable = Flowable.<JSONObject>create(
                e -> fEventsWrapper = e::onNext,
                BackpressureStrategy.LATEST)
                .share()
                .map(this::parsePayload);
    }

    /**
     * Requires a live subscription to one of the flowables; called before that, fEventsWrapper is
     * still null and this throws NullPointerException.
     */
    void onEvent(JSONObject data) { fEventsWrapper.onEvent(data); }

    /**
     * ofType drops payloads of any other class, including the fallback from parsePayload, and the
     * filter then requires the payload's server event to equal the matching constant; the other
     * getters follow the same pattern.
     */
    Flowable<CreateFolderPayloadData> getCreateFolderFlowable() {
        return fEventsFlowable
                .ofType(CreateFolderPayloadData.class)
                .filter(payload -> payload.getServerEvent().equals(FOLDER_CREATE_EVENT));
    }

    Flowable<DeleteFolderPayloadData> getDeleteFolderFlowable() {
        return fEventsFlowable
                .ofType(DeleteFolderPayloadData.class)
                .filter(payload -> payload.getServerEvent().equals(FOLDER_DELETE_EVENT));
    }

    Flowable<RestoreFolderPayloadData> getRestoreFolderFlowable() {
        return fEventsFlowable
                .ofType(RestoreFolderPayloadData.class)
                .filter(payload -> payload.getServerEvent().equals(FOLDER_RESTORE_EVENT));
    }


    Flowable<CreateFilePayloadData> getCreateFileFlowable() {
        return fEventsFlowable
                .ofType(CreateFilePayloadData.class)
                .filter(payload -> payload.getServerEvent().equals(FILE_CREATE_EVENT));
    }

    Flowable<DeleteFilePayloadData> getDeleteFileFlowable() {
        return fEventsFlowable
                .ofType(DeleteFilePayloadData.class)
                .filter(payload -> payload.getServerEvent().equals(FILE_DELETE_EVENT));
    }

    Flowable<NewVersionFilePayloadData> getNewVersionFileFlowable() {
        return fEventsFlowable
                .ofType(NewVersionFilePayloadData.class)
                .filter(payload -> payload.getServerEvent().equals(FILE_NEW_VERSION_EVENT));
    }

    Flowable<NewThumbnailFilePayloadData> getNewThumbnailFileFlowable() {
        return fEventsFlowable
                .ofType(NewThumbnailFilePayloadData.class)
                .filter(payload -> payload.getServerEvent().equals(FILE_NEW_THUMBNAIL_EVENT));
    }

    Flowable<JobCompletedFilePayloadData> getJobCompletedFileFlowable() {
        return fEventsFlowable
                .ofType(JobCompletedFilePayloadData.class)
                .filter(payload -> payload.getServerEvent().equals(FILE_JOB_COMPLETED_EVENT));
    }

    /**
     * Unlike the other getters, unwraps each matching JobsPayload into its JobEventData.
     */
    Flowable<JobEventData> createJobFlowable() {
       return fEventsFlowable
           .ofType(JobsPayload.class)
           .filter(payload -> payload.getServerEvent().equals(JOB_EVENT))
           .map(JobsPayload::getData);
    }

    private Payload parsePayload(JSONObject rawData) {
        // The whole message is deserialised with Gson only to read its channel.
        final String channel = new Gson()
                .fromJson(rawData.toString(), JobSocketMessage.class)
                .getChannel();

        // Computed for every channel, though the job branch reads rawData directly instead.
        JSONObject payloadJSONFromData = getPayloadJSONFromData(rawData);
        Payload correctFolderPayload = null;
        EventPayload eventPayloadData = PayloadParser.getEventPayloadData(payloadJSONFromData);

        // Substring checks run in order, so a channel containing both "folder" and "file" takes
        // the folder branch; a channel matching none leaves the result null.
        if (channel.contains("folder")) {
            correctFolderPayload = getCorrectFolderPayload(eventPayloadData.getEvent(), payloadJSONFromData);
        }
        else if (channel.contains("file")) {
            correctFolderPayload = getCorrectFilePayload(eventPayloadData.getEvent(), payloadJSONFromData);
        }
        else if (channel.contains(JOB)) {
            correctFolderPayload = getCorrectJobsPayload(rawData);
        }

        // RxJava 2 does not allow null items, so a missing parse becomes a lambda Payload, which
        // no ofType in the getters accepts and so never reaches a subscriber.
        return (correctFolderPayload == null) ? (() -> ("")) : correctFolderPayload;
    }

    /**
     * event must not be null, since a switch on a null String throws NullPointerException;
     * unmatched events return null.
     */
    private Payload getCorrectFolderPayload(String event, JSONObject payloadJSON) {
        Payload payload = null;

        switch (event) {
            case EventCoordinator.FOLDER_CREATE_EVENT:
                payload = PayloadParser.getCreateFolderPayloadDataFromMessage(payloadJSON);
                break;
            case EventCoordinator.FOLDER_DELETE_EVENT:
                payload = PayloadParser.getDeleteFolderPayloadDataFromMessage(payloadJSON);
                break;
            case EventCoordinator.FOLDER_RESTORE_EVENT:
                payload = PayloadParser.getRestoreFolderPayloadDataFromMessage(payloadJSON);
                break;
            default:
                break;
        }
        return payload;
    }

    /**
     * Same contract as getCorrectFolderPayload, over the five file events.
     */
    private Payload getCorrectFilePayload(String event, JSONObject payloadJSON) {
        Payload payload = null;
        switch (event) {
            case EventCoordinator.FILE_CREATE_EVENT:
                payload = PayloadParser.getCreateFilePayloadDataFromMessage(payloadJSON);
                break;
            case EventCoordinator.FILE_DELETE_EVENT:
                payload = PayloadParser.getDeleteFilePayloadDataFromMessage(payloadJSON);
                break;
            case EventCoordinator.FILE_NEW_VERSION_EVENT:
                payload = PayloadParser.getNewVersionFilePayloadDataFromMessage(payloadJSON);
                break;
            case EventCoordinator.FILE_NEW_THUMBNAIL_EVENT:
                payload = PayloadParser.getNewThumbnailFilePayloadDataFromMessage(payloadJSON);
                break;
            case EventCoordinator.FILE_JOB_COMPLETED_EVENT:
                payload = PayloadParser.getJobCompletedFilePayloadDataFromMessage(payloadJSON);
                break;
            default:
                break;
        }
        return payload;
    }

    /**
     * Parses the job from payload rather than payload.data; a missing or non-object payload is
     * logged and gives null.
     */
    private Payload getCorrectJobsPayload(JSONObject rawData) {
        JobsPayload payload = null;
        try {
            payload = PayloadParser.getJobsPayloadDataFromMessage(rawData.getJSONObject(PAYLOAD_JSON_KEY));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Returns payload.data, or null with a logged stack trace when either key is absent or not a
     * JSON object.
     */
    private static JSONObject getPayloadJSONFromData(JSONObject data) {
        JSONObject payloadJSON = null;
        try {
            payloadJSON = data.getJSONObject(PAYLOAD_JSON_KEY)
                    .getJSONObject(PAYLOAD_DATA_JSON_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payloadJSON;
    }

}

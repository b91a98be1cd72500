package net.bririvex.nomad.notifications.data.jobs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import net.bririvex.nomad.notifications.data.base.Payload;

/**
 * Payload of a message on the jobs channel: the event name ("jobs") and the job's data.
 */
public class JobsPayload implements Payload {

    @Expose
    @SerializedName("event")
    private String event;
    @Expose
    @SerializedName("data")
    private JobEventData data;

    public JobEventData getData() {
        return data;
    }

    @Override
    public String getServerEvent() {
        return event;
    }

}

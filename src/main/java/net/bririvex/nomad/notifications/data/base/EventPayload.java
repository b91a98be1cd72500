package net.bririvex.nomad.notifications.data.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Only the "event" name of a message's payload data, read before the payload is parsed into its
 * own type.
 */
public class EventPayload {

    @Expose
    @SerializedName("event")
    private String event;

    public String getEvent() {
        return event;
    }

}

package net.bririvex.nomad.notifications.data.jobs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A socket "message" as received: the channel it came on (its payload is read separately).
 */
public class JobSocketMessage {

    @Expose
    @SerializedName("channel")
    private String channel;

    public String getChannel() {
        return channel;
    }

}

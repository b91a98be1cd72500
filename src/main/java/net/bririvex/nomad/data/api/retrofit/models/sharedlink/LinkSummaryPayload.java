package net.bririvex.nomad.data.api.retrofit.models.sharedlink;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the link-summary request: the link whose summary is asked for.
 */
public class LinkSummaryPayload {

    @Expose
    @SerializedName("url")
    private final String url;

    public LinkSummaryPayload(String url) {
        this.url = url;
    }
}

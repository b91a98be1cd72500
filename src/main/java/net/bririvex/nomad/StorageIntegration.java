package net.bririvex.nomad;

import android.content.Intent;
import android.net.Uri;

import net.bririvex.nomad.data.api.APIClientFactory;

/**
 * Provides way to send document to default browser so user can take advantage of storage integrations
 */
public class StorageIntegration {

    /**
     * Query suffix added to announcement offsets. "/storage" becomes base url +
     * "/storage?standalone".
     */
    static final String INTEGRATION_OFFSET = "?standalone";

    /**
     * Creates an intent that opens the default web browser with the API base url + received
     * offset + the standalone suffix.
     * @param integrationUrl url offset appended to the API base url
     */
    public static Intent startIntegrationFromAnnouncement(String integrationUrl) {
        String standaloneUrlOffset = integrationUrl + INTEGRATION_OFFSET;
        return startIntegrationFromUrl(standaloneUrlOffset);
    }

    public static Intent startIntegrationFromUrl(String storageSuffixUrl) {
        return createIntentForOffset(storageSuffixUrl);
    }

    /**
     * Plain concatenation with no separator added, so the offset must fit directly after the base
     * url.
     */
    private static Intent createIntentForOffset(String urlOffset) {
        String url = APIClientFactory.getAPIClient().getBaseUrl() + urlOffset;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // Reuses the target activity if it is already on top, and clears activities above it.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }
}

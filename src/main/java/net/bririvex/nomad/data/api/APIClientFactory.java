/*
 * Returns the IAPIClient supplied by APIClient.getInstance(), so callers only depend on the
 * interface.
 */
package net.bririvex.nomad.data.api;

import net.bririvex.nomad.data.api.retrofit.APIClient;

public class APIClientFactory {

    public static IAPIClient getAPIClient() {
        return APIClient.getInstance();
    }

}

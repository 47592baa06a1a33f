/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke.ctclient.api;

import com.dorsadex.spoke.ctclient.ApiClient;
import com.dorsadex.spoke.ctclient.ApiException;

import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class DataStoresApi {
    private final ApiClient apiClient;

    public DataStoresApi(final ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * DELETE {basePath}/v1/use-cases/{useCaseCode}/{useCaseVersion}/data-model: drops the data
     * stores of one use case version.
     */
    public void deleteUseCaseVersionUsingDELETE1(final String useCaseCode, final String useCaseVersion)
            throws ApiException {
        final HttpUrl url = apiClient.newUrlBuilder()
                .addPathSegments("v1/use-cases")
                .addPathSegment(Objects.requireNonNull(useCaseCode, "useCaseCode"))
                .addPathSegment(Objects.requireNonNull(useCaseVersion, "useCaseVersion"))
                .addPathSegment("data-model")
                .build();
        apiClient.execute(new Request.Builder().url(url).delete().build(), Void.class);
    }
}

/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke.ctclient.api;

import com.dorsadex.spoke.ctclient.ApiClient;

/**
 * Business process instance calls. The plugin only hands this to
 * {@link com.dorsadex.spoke.bundle.BundleImport}, so it has no calls of its own yet and only keeps
 * the client.
 */
public class BpInstancesApi {
    private final ApiClient apiClient;

    public BpInstancesApi(final ApiClient apiClient) {
        this.apiClient = apiClient;
    }
}

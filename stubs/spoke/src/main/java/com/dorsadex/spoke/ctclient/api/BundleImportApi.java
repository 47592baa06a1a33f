/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke.ctclient.api;

import com.dorsadex.spoke.ctclient.ApiClient;
import com.dorsadex.spoke.ctclient.ApiException;
import com.dorsadex.spoke.ctclient.model.BundleConflictResolutionDto;
import com.dorsadex.spoke.ctclient.model.BundleImportStatusDto;

import java.io.File;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class BundleImportApi {
    private static final MediaType APPLICATION_ZIP = MediaType.get("application/zip");
    private static final String BUNDLE_IMPORT_PATH = "v1/bundle-import";

    private final ApiClient apiClient;

    public BundleImportApi(final ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * POST {basePath}/v1/bundle-import?conflictResolutionStrategy=...: uploads the zip as the raw
     * body and returns the new import with its uuid and first status. A null strategy leaves the
     * choice to the server.
     */
    public BundleImportStatusDto importBundle(
            final File bundle,
            final BundleConflictResolutionDto.ConflictResolutionStrategyEnum conflictResolutionStrategy)
            throws ApiException {
        final HttpUrl.Builder url = apiClient.newUrlBuilder().addPathSegments(BUNDLE_IMPORT_PATH);
        if (conflictResolutionStrategy != null) {
            url.addQueryParameter("conflictResolutionStrategy", conflictResolutionStrategy.name());
        }
        final Request request = new Request.Builder()
                .url(url.build())
                .post(RequestBody.create(APPLICATION_ZIP, Objects.requireNonNull(bundle, "bundle")))
                .build();
        return apiClient.execute(request, BundleImportStatusDto.class);
    }

    /**
     * GET {basePath}/v1/bundle-import/{importUuid}: the current state of one import.
     */
    public BundleImportStatusDto getBundleImportStatus(final String importUuid) throws ApiException {
        final HttpUrl url = apiClient.newUrlBuilder()
                .addPathSegments(BUNDLE_IMPORT_PATH)
                .addPathSegment(Objects.requireNonNull(importUuid, "importUuid"))
                .build();
        return apiClient.execute(new Request.Builder().url(url).get().build(), BundleImportStatusDto.class);
    }
}

/*
 * Performs the import over the server's REST API. The constructor builds an API client whose HTTP
 * stack includes a response interceptor, which the mojo later queries for the last reply.
 * importBundle runs the import, waits for it within the configured timeout, and logs an edit link
 * for each business process created.
 */
package com.dorsadex.odf.maven.plugin.bundleimport;

import com.dorsadex.odf.maven.plugin.utils.ApiClientFactory;
import com.dorsadex.odf.maven.plugin.utils.Timeouts;
import com.dorsadex.spoke.Await;
import com.dorsadex.spoke.bundle.BundleImport;
import com.dorsadex.spoke.bundle.BundleImportResult;
import com.dorsadex.spoke.bundle.ImportedBusinessProcess;
import com.dorsadex.spoke.ctclient.ApiClient;
import com.dorsadex.spoke.ctclient.api.BpInstancesApi;
import com.dorsadex.spoke.ctclient.api.BundleImportApi;
import com.dorsadex.spoke.ctclient.model.BundleConflictResolutionDto;

import java.io.File;
import java.net.URI;
import java.time.Duration;

import org.apache.maven.settings.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BundleImportProcessor {
    static final String BUSINESS_PROCESS_EDIT_PATH = "/dorsadex/secure/business-process/edit/%s";
    private static final Logger logger = LoggerFactory.getLogger(BundleImportProcessor.class);

    private final URI serverUrl;
    private final BundleImportResponseInterceptor responseInterceptor;
    private final ApiClient apiClient;

    private final Duration importTimeoutDuration;

    BundleImportProcessor(final Server config, final URI serverUrl, final Timeouts timeouts) {
        this.serverUrl = serverUrl;
        // Must be created before createApiClient, which adds this field to the HTTP client's
        // interceptor chain.
        responseInterceptor = new BundleImportResponseInterceptor();
        apiClient = createApiClient(config, serverUrl, timeouts);
        importTimeoutDuration = timeouts.getImportTimeout();
    }

    private ApiClient createApiClient(final Server config, final URI serverUrl, final Timeouts timeouts) {
        ApiClient client = ApiClientFactory.newApiClient(serverUrl, config, timeouts);
        return client.setHttpClient(client.getHttpClient().newBuilder()
                .addInterceptor(responseInterceptor)
                .build());
    }

    BundleImportResponseInterceptor getResponseInterceptor() {
        return responseInterceptor;
    }

    BundleImportResult importBundle(final File bundleFile,
                                    final BundleConflictResolutionDto.ConflictResolutionStrategyEnum conflictResolutionStrategy) {
        final BundleImport bundleImport = new BundleImport(new BundleImportApi(apiClient), new BpInstancesApi(apiClient));
        // Polls once per second until the import finishes or the import timeout from the server
        // settings elapses.
        final Await await = Await.atMost(importTimeoutDuration).checkingEvery(Duration.ofSeconds(1));

        final BundleImportResult importResult = bundleImport.execute(bundleFile, conflictResolutionStrategy, await);

        // Each UUID is put into the edit path and resolved against the server URL; because the
        // path starts with a slash it replaces any path the server URL already has, keeping only
        // scheme, host and port.
        importResult.getImportedBusinessProcesses().stream()
                .map(ImportedBusinessProcess::getBpUuid)
                .map(bpUuid -> serverUrl.resolve(String.format(BUSINESS_PROCESS_EDIT_PATH, bpUuid)))
                .forEach(bpUrl -> logger.info("Business process created successfully: {}", bpUrl));

        return importResult;
    }
}

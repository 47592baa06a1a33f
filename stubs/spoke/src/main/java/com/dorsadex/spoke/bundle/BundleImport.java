/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke.bundle;

import com.dorsadex.spoke.Await;
import com.dorsadex.spoke.ctclient.ApiException;
import com.dorsadex.spoke.ctclient.api.BpInstancesApi;
import com.dorsadex.spoke.ctclient.api.BundleImportApi;
import com.dorsadex.spoke.ctclient.model.BundleConflictResolutionDto;
import com.dorsadex.spoke.ctclient.model.BundleImportStatusDto;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads a bundle zip to Control Tower and waits for the server to finish importing it.
 */
public class BundleImport {
    private static final Logger logger = LoggerFactory.getLogger(BundleImport.class);

    private final BundleImportApi bundleImportApi;
    // Kept to match the library's constructor; the import itself makes no instance calls.
    private final BpInstancesApi bpInstancesApi;

    public BundleImport(final BundleImportApi bundleImportApi, final BpInstancesApi bpInstancesApi) {
        this.bundleImportApi = bundleImportApi;
        this.bpInstancesApi = bpInstancesApi;
    }

    /**
     * Uploads the bundle, then polls the import's status with the given Await until it is no
     * longer RUNNING.
     *
     * @throws IllegalStateException when a call is refused or fails (the message holds the status
     *                               code and response body), when the import ends FAILED (the
     *                               message holds the server's errors) or with any other status,
     *                               or when the Await's time limit passes
     */
    public BundleImportResult execute(final File bundle,
                                      final BundleConflictResolutionDto.ConflictResolutionStrategyEnum strategy,
                                      final Await await) {
        final BundleImportStatusDto started = call("Uploading bundle " + bundle,
                () -> bundleImportApi.importBundle(bundle, strategy));
        final String importUuid = started.getUuid();
        if (StringUtils.isBlank(importUuid)) {
            throw new IllegalStateException("Control Tower accepted bundle " + bundle + " but sent no import uuid");
        }
        logger.info("Bundle import {} started with status {}", importUuid, started.getStatus());

        final BundleImportStatusDto finished = await.until("bundle import " + importUuid + " to finish",
                () -> call("Reading status of bundle import " + importUuid,
                        () -> bundleImportApi.getBundleImportStatus(importUuid)),
                status -> !BundleImportStatusDto.STATUS_RUNNING.equals(status.getStatus()));
        logger.info("Bundle import {} ended with status {}", importUuid, finished.getStatus());

        if (BundleImportStatusDto.STATUS_FAILED.equals(finished.getStatus())) {
            final List<String> errors = finished.getErrors();
            throw new IllegalStateException(String.format("Bundle import %s failed: %s", importUuid,
                    errors.isEmpty() ? "the server gave no error details" : String.join("; ", errors)));
        }
        if (!BundleImportStatusDto.STATUS_SUCCEEDED.equals(finished.getStatus())) {
            throw new IllegalStateException(String.format("Bundle import %s ended with unexpected status '%s'",
                    importUuid, finished.getStatus()));
        }

        return new BundleImportResult(finished.getImportedBusinessProcesses().stream()
                .map(bp -> new ImportedBusinessProcess(bp.getBpUuid()))
                .collect(Collectors.toList()));
    }

    private static BundleImportStatusDto call(final String action, final ApiCall apiCall) {
        final BundleImportStatusDto answer;
        try {
            answer = apiCall.call();
        } catch (ApiException e) {
            throw new IllegalStateException(String.format("%s failed: %s (status code %d, response body: %s)",
                    action, e.getMessage(), e.getCode(), e.getResponseBody()), e);
        }
        if (answer == null) {
            throw new IllegalStateException(action + " failed: Control Tower answered with an empty body");
        }
        return answer;
    }

    @FunctionalInterface
    private interface ApiCall {
        BundleImportStatusDto call() throws ApiException;
    }
}

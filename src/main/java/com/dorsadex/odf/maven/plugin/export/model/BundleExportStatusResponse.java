package com.dorsadex.odf.maven.plugin.export.model;

import com.dorsadex.odf.maven.plugin.export.model.enums.BundleExportStatus;

/**
 * Progress of a running export as reported by the status request.
 */
public class BundleExportStatusResponse {

    private BundleExportStatus status;
    private String errorMessage;

    public BundleExportStatus getStatus() {
        return status;
    }

    public String getErrorMessage() {
        // Null when the server sends no error message.
        return errorMessage;
    }
}

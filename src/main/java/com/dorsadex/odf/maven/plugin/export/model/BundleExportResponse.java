package com.dorsadex.odf.maven.plugin.export.model;

import com.dorsadex.odf.maven.plugin.export.model.enums.BundleExportResponseStatus;

import java.util.List;

/**
 * Answer of the request that starts an export; the uuid addresses the export in later requests.
 */
public class BundleExportResponse {

    private String uuid;
    private BundleExportResponseStatus status;
    private List<String> errors;
    private List<String> warnings;

    public String getUuid() {
        return uuid;
    }

    public BundleExportResponseStatus getStatus() {
        return status;
    }

    /**
     * Empty when the server sends no errors.
     */
    public List<String> getErrors() {
        // errors is null when the field is missing from the body.
        return errors == null ? List.of() : errors;
    }

    @Override
    public String toString() {
        // Leaves out the uuid; errors and warnings print as null when absent, unlike getErrors().
        return "BundleExportResponse{status=" + status + ", errors=" + errors + ", warnings=" + warnings + "}";
    }
}

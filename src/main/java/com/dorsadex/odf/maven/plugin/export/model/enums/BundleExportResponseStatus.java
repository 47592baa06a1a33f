/*
 * Outcomes an export request response can report: accepted or failed.
 */
package com.dorsadex.odf.maven.plugin.export.model.enums;

public enum BundleExportResponseStatus {
    ACCEPTED,
    FAILED
}

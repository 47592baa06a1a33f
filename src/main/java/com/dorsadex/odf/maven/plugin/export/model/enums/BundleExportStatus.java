/*
 * States a bundle export can be in: running, succeeded or failed.
 */
package com.dorsadex.odf.maven.plugin.export.model.enums;

public enum BundleExportStatus {
    RUNNING,
    SUCCEEDED,
    FAILED
}

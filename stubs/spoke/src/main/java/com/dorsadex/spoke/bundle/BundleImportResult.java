/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke.bundle;

import java.util.Collections;
import java.util.List;

/**
 * Outcome of a bundle import that ended with status SUCCEEDED.
 */
public final class BundleImportResult {
    private final List<ImportedBusinessProcess> importedBusinessProcesses;

    public BundleImportResult(final List<ImportedBusinessProcess> importedBusinessProcesses) {
        this.importedBusinessProcesses = Collections.unmodifiableList(importedBusinessProcesses);
    }

    public List<ImportedBusinessProcess> getImportedBusinessProcesses() {
        return importedBusinessProcesses;
    }

    @Override
    public String toString() {
        return "BundleImportResult{importedBusinessProcesses=" + importedBusinessProcesses + "}";
    }
}

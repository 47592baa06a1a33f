/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke.bundle;

/**
 * A business process created or updated by a bundle import.
 */
public final class ImportedBusinessProcess {
    private final String bpUuid;

    public ImportedBusinessProcess(final String bpUuid) {
        this.bpUuid = bpUuid;
    }

    public String getBpUuid() {
        return bpUuid;
    }

    @Override
    public String toString() {
        return "ImportedBusinessProcess{bpUuid='" + bpUuid + "'}";
    }
}

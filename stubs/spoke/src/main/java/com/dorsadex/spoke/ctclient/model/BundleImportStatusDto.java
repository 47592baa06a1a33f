/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke.ctclient.model;

import java.util.Collections;
import java.util.List;

/**
 * State of one bundle import as Control Tower reports it, filled by Gson from
 * {"uuid":...,"status":...,"importedBusinessProcesses":[{"bpUuid":...}],"errors":[...]}.
 * Missing lists are returned as empty lists.
 */
public class BundleImportStatusDto {
    public static final String STATUS_RUNNING = "RUNNING";
    public static final String STATUS_SUCCEEDED = "SUCCEEDED";
    public static final String STATUS_FAILED = "FAILED";

    private String uuid;
    private String status;
    private List<ImportedBusinessProcessDto> importedBusinessProcesses;
    private List<String> errors;

    public String getUuid() {
        return uuid;
    }

    public String getStatus() {
        return status;
    }

    public List<ImportedBusinessProcessDto> getImportedBusinessProcesses() {
        return importedBusinessProcesses == null ? Collections.emptyList() : importedBusinessProcesses;
    }

    public List<String> getErrors() {
        return errors == null ? Collections.emptyList() : errors;
    }

    public static class ImportedBusinessProcessDto {
        private String bpUuid;

        public String getBpUuid() {
            return bpUuid;
        }
    }
}

/*
 * Wraps the meta-info map and offers lookups with fallbacks, so a missing key still yields a
 * value. A missing use case code or version becomes an empty string, and the data model version
 * falls back to the use case version. The datastore name pattern falls back to a built-in
 * template.
 */
package com.dorsadex.odf.maven.plugin.utils.metadata;

import static com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataConstants.DATA_MODEL_VERSION;
import static com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataConstants.USE_CASE_CODE;
import static com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataConstants.USE_CASE_VERSION;
import static com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataConstants.VERSIONED_DATA_STORE_NAME_PATTERN;

import java.util.Map;
import java.util.Optional;

public class BundleMetadata {

    public static final String DEFAULT_VERSIONED_DATASTORE_PATTERN = "uc_{$use_case_code}_{$entity_name}_v{$version}";

    private final Map<String, String> metadata;

    /**
     * The map is stored as given, and every getter reads it directly, so a null map makes each
     * getter throw.
     */
    public BundleMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public String getUseCaseCode() {
        return Optional.ofNullable(metadata.get(USE_CASE_CODE)).orElse("");
    }

    public String getUseCaseVersion() {
        return Optional.ofNullable(metadata.get(USE_CASE_VERSION)).orElse("");
    }

    public String getDataModelVersion() {
        // orElseGet calls getUseCaseVersion only when DATA_MODEL_VERSION is absent. For example, a
        // map holding only USE_CASE_VERSION=3 gives 3, and an empty map gives an empty string.
        return Optional.ofNullable(metadata.get(DATA_MODEL_VERSION)).orElseGet(this::getUseCaseVersion);
    }

    public String getVersionedDatastoreNamePattern() {
        return Optional.ofNullable(metadata.get(VERSIONED_DATA_STORE_NAME_PATTERN)).orElse(DEFAULT_VERSIONED_DATASTORE_PATTERN);
    }

}

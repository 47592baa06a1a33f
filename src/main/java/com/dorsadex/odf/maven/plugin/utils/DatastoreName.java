/*
 * Builds a datastore name by filling the BundleMetadata versioned pattern with the use case code,
 * an entity name and the data model version.
 */
package com.dorsadex.odf.maven.plugin.utils;

import com.dorsadex.odf.maven.plugin.utils.metadata.BundleMetadata;

public class DatastoreName {

    public static final String UC_NAME_PLACEHOLDER = "{$use_case_code}";
    public static final String ENTITY_NAME_PLACEHOLDER = "{$entity_name}";
    public static final String VERSION_PLACEHOLDER = "{$version}";

    private final BundleMetadata metadata;

    public DatastoreName(BundleMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Every occurrence of each placeholder is replaced. For example,
     * {$use_case_code}_{$entity_name}_{$version} with uc-1, order.line and 1.0 gives
     * uc_1_order_line_1_0. The pattern's own text is not normalized.
     */
    public String fromVersionedPattern(String entityName) {
        return metadata.getVersionedDatastoreNamePattern()
                .replace(UC_NAME_PLACEHOLDER, normalizeFormat(metadata.getUseCaseCode()))
                .replace(ENTITY_NAME_PLACEHOLDER, normalizeFormat(entityName))
                .replace(VERSION_PLACEHOLDER, normalizeFormat(metadata.getDataModelVersion()));
    }

    private static String normalizeFormat(String value) {
        return value.replaceAll("[.-]", "_");
    }
}

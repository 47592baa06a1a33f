/*
 * Holds the string keys under which bundle meta-info values are stored, plus a date format
 * pattern. BundleMetadata reads several of these keys from the map that the parser builds. The
 * class holds only constants and is never instantiated.
 */
package com.dorsadex.odf.maven.plugin.utils.metadata;

public class BundleImportMetadataConstants {

    public static final String NAME_FIELD = "NAME";
    public static final String DESCRIPTION_FIELD = "DESCRIPTION";
    public static final String USE_CASE_CODE = "USE_CASE_CODE";
    public static final String USE_CASE_VERSION = "USE_CASE_VERSION";
    public static final String DATA_MODEL_VERSION = "DATA_MODEL_VERSION";
    public static final String AUTHOR_FIELD = "AUTHOR";
    public static final String INSTANCE_FIELD = "INSTANCE";
    public static final String WF_VERSION_FIELD = "WF_VERSION";
    public static final String WF_BRANCH_FIELD = "WF_BRANCH";
    public static final String WF_REVISION_FIELD = "WF_REVISION";
    public static final String TARGET_VERSION = "TARGET_VERSION";
    public static final String PACKAGE_DATE_FIELD = "PACKAGE_DATE";
    public static final String PACKAGE_DATE_FORMAT = "yyyy-MM-dd hh:mm:ss";
    public static final String VERSIONED_DATA_STORE_NAME_PATTERN = "VERSIONED_DATA_STORE_NAME_PATTERN";

    /**
     * Throwing here, rather than only making the constructor private, also blocks instantiation
     * through reflection.
     */
    private BundleImportMetadataConstants() {
        throw new UnsupportedOperationException("Could not create utility class");
    }
}

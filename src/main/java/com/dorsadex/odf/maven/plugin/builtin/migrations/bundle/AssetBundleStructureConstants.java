/*
 * Names and relative paths that make up the asset bundle layout: VERSIONED_MIGRATIONS_PATH is
 * datastore/migrations/versioned, and VERSIONED_CHANGELOG_PATH adds _changelist.xml to it. Both
 * are relative, so callers resolve them against a folder or match them as path suffixes.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class AssetBundleStructureConstants {

    public static final String DATASTORE_FOLDER = "datastore";
    public static final String MIGRATIONS_FOLDER = "migrations";
    public static final String VERSIONED_FOLDER = "versioned";
    public static final String CHANGELOG_FILE_NAME = "_changelist.xml";
    public static final String MAIN_FOLDER = "main";
    public static final String CONFIGURATION_JSON = "configuration.json";

    public static final Path VERSIONED_MIGRATIONS_PATH = Paths.get(DATASTORE_FOLDER, MIGRATIONS_FOLDER, VERSIONED_FOLDER);
    public static final Path VERSIONED_CHANGELOG_PATH = VERSIONED_MIGRATIONS_PATH.resolve(CHANGELOG_FILE_NAME);

    private AssetBundleStructureConstants() {}

}

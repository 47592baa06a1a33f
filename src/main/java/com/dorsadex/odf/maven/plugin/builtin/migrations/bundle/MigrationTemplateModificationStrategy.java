/*
 * Picks whether an existing template file is overwritten or only gets new changesets appended.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

public enum MigrationTemplateModificationStrategy {
    REPLACE_ALL, ADD_NEW_CHANGESETS
}

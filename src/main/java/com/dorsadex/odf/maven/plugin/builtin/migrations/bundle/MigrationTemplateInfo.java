/*
 * Describes one migration template found in a JAR: its extracted file, unique key, the names of
 * templates it requires and its own file name; it also builds a MigrationTemplate for it from
 * bundle metadata.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import com.dorsadex.odf.maven.plugin.utils.metadata.BundleMetadata;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public class MigrationTemplateInfo {

    private final Path templateFile;
    private final String uniqueKey;
    private final List<String> requires;
    private final String templateName;

    public MigrationTemplateInfo(Path templateFile, String uniqueKey, List<String> requires, String templateName) {
        this.templateFile = Objects.requireNonNull(templateFile);
        this.uniqueKey = Objects.requireNonNull(uniqueKey);
        this.requires = Objects.requireNonNull(requires);
        this.templateName = Objects.requireNonNull(templateName);
    }

    public MigrationTemplate getMigrationTemplate(BundleMetadata metadata) {
        return new MigrationTemplate(metadata, templateFile);
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public List<String> getRequires() {
        return requires;
    }

    /**
     * Equality and hashing use only templateFile, so two infos for the same file are equal even if
     * key, name or requirements differ; the sorter's contains and indexOf checks depend on this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MigrationTemplateInfo that = (MigrationTemplateInfo) o;
        return templateFile.equals(that.templateFile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(templateFile);
    }

    @Override
    public String toString() {
        return "MigrationTemplateInfo{templateName='" + getTemplateName() + "'}";
    }
}

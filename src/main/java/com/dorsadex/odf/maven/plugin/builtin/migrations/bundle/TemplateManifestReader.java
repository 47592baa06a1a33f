/*
 * Wraps the main attributes of one jar manifest and answers three questions about them: whether a
 * template is declared, what its path and unique key are, and which other templates must be
 * applied before it. Callers should ask containsTemplate first, because the path and key getters
 * throw when their attribute is blank. The jar name is kept only for error messages.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the migration template attributes from the main section of a nested jar's manifest.
 */
class TemplateManifestReader {

    static final String TEMPLATE_ATTRIBUTE = "Migration-Template";
    static final String UNIQUE_KEY_ATTRIBUTE = "Migration-Template-Key";
    static final String REQUIRES_ATTRIBUTE = "Migration-Template-Requires";

    private final Attributes attributes;
    private final String jarName;

    /**
     * A jar without a manifest holds no template.
     */
    TemplateManifestReader(Manifest manifest, String jarName) {
        // An empty Attributes returns null for every name, so a missing manifest reads as a jar
        // that declares no template.
        this.attributes = manifest == null ? new Attributes() : manifest.getMainAttributes();
        this.jarName = jarName;
    }

    boolean containsTemplate() {
        return StringUtils.isNotBlank(attributes.getValue(TEMPLATE_ATTRIBUTE));
    }

    String getTemplatePath() {
        return getRequiredValue(TEMPLATE_ATTRIBUTE);
    }

    String getUniqueKey() {
        return getRequiredValue(UNIQUE_KEY_ATTRIBUTE);
    }

    /**
     * Comma-separated file names of the templates that must be applied first; empty when absent.
     */
    List<String> getRequiredTemplates() {
        // Example: " a.xml, ,b.xml " splits into three parts. Trimming leaves "a.xml", "" and
        // "b.xml", and the filter drops the empty part, giving [a.xml, b.xml].
        return Optional.ofNullable(attributes.getValue(REQUIRES_ATTRIBUTE))
                .map(value -> Arrays.stream(value.split(","))
                        .map(String::trim)
                        .filter(StringUtils::isNotEmpty)
                        .collect(Collectors.toList()))
                .orElse(List.of());
    }

    private String getRequiredValue(String name) {
        final String value = attributes.getValue(name);
        if (StringUtils.isBlank(value)) {
            // Blank counts as missing, and the message names the nested jar so the failing one can
            // be found.
            throw new IllegalStateException(String.format("Manifest of '%s' has no '%s' attribute", jarName, name));
        }
        // Trimmed so that spaces around the value in the manifest do not end up in a path or key.
        return value.trim();
    }
}

/*
 * Builds a display label and a key for a component configuration once, at construction, from an
 * artifact's group, name and version. For group g, name n and version 1.2, the label is "g:n
 * component configuration v1.2" and the key is "g:n_component_configuration_v1.2".
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations;

import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.ArtifactInfo;

public class ComponentDetailsProvider {
    private static final String LABEL_FORMAT = "%s:%s component configuration v%s";
    private static final String KEY_FORMAT = "%s:%s_component_configuration_v%s";

    private final String label;
    private final String key;

    public ComponentDetailsProvider(ArtifactInfo bcbInfo) {
        this.label = String.format(LABEL_FORMAT, bcbInfo.getGroup(), bcbInfo.getName(), bcbInfo.getVersion());
        this.key = String.format(KEY_FORMAT, bcbInfo.getGroup(), bcbInfo.getName(), bcbInfo.getVersion());
    }

    public String getConfigurationLabel() {
        return label;
    }

    public String getConfigurationKey() {
        return key;
    }
}

/*
 * Pairs a configuration file path with the coordinates of the artifact it came from, so
 * BundleConfiguration can parse the file and name that artifact in duplicate-key reports.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import java.nio.file.Path;

public class ConfigurationResources {

    private final Path configurationFilePath;
    private final ArtifactInfo bcbInfo;

    public ConfigurationResources(Path configurationFilePath, ArtifactInfo bcbInfo) {
        this.configurationFilePath = configurationFilePath;
        this.bcbInfo = bcbInfo;
    }

    public Path getConfigurationFilePath() {
        return configurationFilePath;
    }

    public ArtifactInfo getBcbInfo() {
        return bcbInfo;
    }
}

/*
 * The constructor finds the bundle's main resource folder and checks that it holds the versioned
 * changelog. It then makes sure the versioned migrations directory exists and loads
 * configuration.json if the file is there. Configurations from dependency jars are merged in
 * afterwards through addConfigurationFromDependency, and each one is registered in the shared key
 * index. saveBundleConfiguration writes the merged JSON back to configuration.json, but only when
 * that index has recorded no duplicate keys. The index passed in therefore collects keys from the
 * bundle and from every dependency added to it.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import static com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.AssetBundleStructureConstants.CONFIGURATION_JSON;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.AssetBundleStructureConstants.MAIN_FOLDER;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.AssetBundleStructureConstants.VERSIONED_MIGRATIONS_PATH;

import com.dorsadex.odf.maven.plugin.builtin.migrations.ComponentGoalRuntimeException;
import com.dorsadex.odf.maven.plugin.builtin.migrations.ComponentKeyDuplicationException;
import com.dorsadex.odf.maven.plugin.utils.JsonUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.maven.model.FileSet;
import org.apache.maven.project.MavenProject;

public class AssetBundleResources {

    private final Path bundleConfigurationFile;
    private final BundleConfigurationKeyIndex bundleConfigurationKeyIndex;
    /**
     * Empty when the project has no configuration.json and no dependency has supplied a
     * configuration yet.
     */
    private Optional<BundleConfiguration> bundleConfiguration;

    public AssetBundleResources(BundleConfigurationKeyIndex bundleConfigurationKeyIndex,
                                MavenProject mavenProject) {
        this.bundleConfigurationKeyIndex = bundleConfigurationKeyIndex;

        // Picks the first resource directory, in POM order, whose path string contains "main"
        // anywhere; for example "src/main/resources" matches.
        Path mainResourceFolder = mavenProject.getResources().stream()
                .map(FileSet::getDirectory)
                .filter(directory -> directory.contains(MAIN_FOLDER))
                .map(Paths::get)
                .findFirst()
                .orElseThrow(() -> new ComponentGoalRuntimeException("Asset bundle module have wrong structure: no resource folder found."));

        // Fails fast unless datastore/migrations/versioned/_changelist.xml appears somewhere under
        // the chosen folder.
        if (!new AssetBundleValidator(mainResourceFolder).hasMinimalRequiredStructure()) {
            throw new ComponentGoalRuntimeException("Asset bundle module have wrong structure: no changelog file found.");
        }

        Path versionedMigrationsFolder = mainResourceFolder.resolve(VERSIONED_MIGRATIONS_PATH);
        try {
            // createDirectories does nothing when the directories already exist, so running again
            // does not fail here.
            Files.createDirectories(versionedMigrationsFolder);
        } catch (IOException e) {
            throw new ComponentGoalRuntimeException("Unable to create directories in asset bundle.", e);
        }

        bundleConfigurationFile = mainResourceFolder.resolve(CONFIGURATION_JSON);
        // A missing file gives an empty Optional rather than an error. The bundle's own keys are
        // indexed first, so when a dependency repeats one of them, the dependency is the one named
        // in the report.
        bundleConfiguration = Optional.of(bundleConfigurationFile)
                .filter(configPath -> configPath.toFile().exists())
                .map(configPath -> createBundleConfiguration(mavenProject, configPath));
        bundleConfiguration.ifPresent(bundleConfigurationKeyIndex::addToIndex);
    }

    public void addConfigurationFromDependency(DependencyJarFile componentAsDependency) {
        ArtifactInfo componentInfo = componentAsDependency.getArtifactInfo();
        // Only a jar that contains a component-configuration.json contributes. The dependency's
        // coordinates are attached so that duplicate reports can name it.
        Optional<BundleConfiguration> componentConfiguration = componentAsDependency.getComponentConfigurationFile()
                .map(bundleConfigurationResource -> new ConfigurationResources(bundleConfigurationResource, componentInfo))
                .map(BundleConfiguration::new);

        // Indexing runs before the merge, while the component JSON is still unwrapped, so the key
        // of a panel added during wrapping is not part of this check.
        componentConfiguration.ifPresent(bundleConfigurationKeyIndex::addToIndex);

        if (bundleConfiguration.isPresent()) {
            BundleConfiguration currentConfiguration = bundleConfiguration.get();
            componentConfiguration.ifPresent(currentConfiguration::addComponentConfiguration);
        } else if (componentConfiguration.isPresent()) {
            // With no configuration of its own, the bundle takes the first dependency
            // configuration unchanged as its base, without panel wrapping. Later dependencies are
            // merged into it, and it is saved to the project's configuration.json.
            bundleConfiguration = componentConfiguration;
        }
    }

    public void saveBundleConfiguration() {
        // Any recorded duplicate stops the save and leaves configuration.json untouched. The
        // exception carries every collected message.
        if (!bundleConfigurationKeyIndex.getExceptionalCases().isEmpty()) {
            throw new ComponentKeyDuplicationException("Configurations contains duplicated key - remove duplications before applying new components configuration.",
                    bundleConfigurationKeyIndex.getExceptionalCases());
        } else {
            // Nothing is written when neither the project nor any dependency supplied a
            // configuration.
            bundleConfiguration.ifPresent(config -> {
                try {
                    JsonUtils.saveToFile(bundleConfigurationFile, config.getConfigurationJson());
                } catch (IOException e) {
                    // Wrapped as an unchecked exception because the lambda passed to ifPresent
                    // cannot throw IOException.
                    throw new ComponentGoalRuntimeException(e);
                }
            });
        }
    }

    public Optional<BundleConfiguration> getBundleConfiguration() {
        return bundleConfiguration;
    }

    /**
     * The project's own coordinates tag its configuration, so duplicate reports against it name
     * the project itself.
     */
    private static BundleConfiguration createBundleConfiguration(MavenProject mavenProject, Path bundleConfigurationFile) {
        return new BundleConfiguration(
                new ConfigurationResources(
                        bundleConfigurationFile,
                        new ArtifactInfo(mavenProject.getGroupId(), mavenProject.getArtifactId(), mavenProject.getVersion())
                )
        );
    }
}

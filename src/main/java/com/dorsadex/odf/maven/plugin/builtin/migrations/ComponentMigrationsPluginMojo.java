/*
 * Maven goal that reads the use case code, use case version and data model version from a
 * meta-info JSON file, then looks for zip files in the project build directory. It keeps the zips
 * the validator accepts as asset bundles and hands each one to AssetBundleZipFile, which adds
 * rendered component migrations to it. Any of the three values may be absent, so they travel as
 * Optionals and each bundle picks its own defaults. An IOException from listing the directory is
 * only logged, while unchecked exceptions raised while processing a bundle propagate out of
 * execute.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations;

import static com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataConstants.DATA_MODEL_VERSION;
import static com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataConstants.USE_CASE_CODE;
import static com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataConstants.USE_CASE_VERSION;

import com.dorsadex.odf.maven.plugin.BaseBundlePluginMojo;
import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.AssetBundleValidator;
import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.AssetBundleZipFile;
import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.FileUtils;
import com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mojo(name = "copy-builtin-migrations")
public class ComponentMigrationsPluginMojo extends BaseBundlePluginMojo {

    private static final Logger logger = LoggerFactory.getLogger(ComponentMigrationsPluginMojo.class);

    @Parameter(property = "root.project.path", required = true, defaultValue = "../")
    private File rootProjectDirectory;

    @Parameter(defaultValue = "src/main/resources/meta-info.json", required = true)
    File metaInfoFile;

    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    MavenProject project;

    private BundleImportMetadataParser metadataParser = new BundleImportMetadataParser();


    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        var metaInfo = metadataParser.parseMetaInfoFile(metaInfoFile);
        // A key missing from the parsed metadata yields null here, which Optional.ofNullable turns
        // into an empty Optional instead of failing.
        var useCaseCode = Optional.ofNullable(metaInfo.get(USE_CASE_CODE));
        var useCaseVersion = Optional.ofNullable(metaInfo.get(USE_CASE_VERSION));
        var dataModelVersion = Optional.ofNullable(metaInfo.get(DATA_MODEL_VERSION));
        Path mavenTargetDirectory = Paths.get(project.getBuild().getDirectory());

        // When the build directory has not been created yet, the goal does nothing.
        if (mavenTargetDirectory.toFile().exists()) {
            // Depth 1 covers only the directory itself and its direct children, so zips in
            // subfolders are not processed; try-with-resources closes the directory stream.
            try (var availableZips = Files.find(mavenTargetDirectory, 1, FileUtils::isZip)) {
                availableZips.map(Path::toFile)
                        .filter(file -> new AssetBundleValidator(file).hasMinimalRequiredStructure())
                        .map(assetBundleFile -> new AssetBundleZipFile(assetBundleFile, useCaseCode, useCaseVersion, dataModelVersion))
                        .forEach(AssetBundleZipFile::process);
            } catch (IOException e) {
                logger.error("Error while applying reusable component migrations to asset bundle zip.", e);
            }
        }
    }
}

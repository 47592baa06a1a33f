/*
 * Opens a dependency jar with zip4j. In the constructor it extracts every entry whose name ends
 * with component-configuration.json into a new temporary directory and keeps the first extracted
 * path as the component's configuration file. After extraction, whether or not it succeeded, the
 * temporary tree is walked with a DeleteOnExitFileVisitor. The artifact coordinates are only
 * stored and handed back.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependencyJarFile {

    private static final Logger logger = LoggerFactory.getLogger(DependencyJarFile.class);
    private static final String DEFAULT_CONFIGURATION_FILE_NAME = "component-configuration.json";

    private final ZipFile bcbJarFile;
    private final Path bcbTemporaryPath;
    private final ArtifactInfo artifactInfo;
    private final Optional<Path> configurationFile;

    public DependencyJarFile(Path bcbJarPath,
                             ArtifactInfo artifactInfo) {
        this.bcbJarFile = new ZipFile(bcbJarPath.toFile());
        // The directory name starts with the jar's file name, for example
        // "lib-1.0.jar-bcb-content-", followed by a suffix that Files.createTempDirectory picks.
        this.bcbTemporaryPath = FileUtils.newTemporaryDirectory(String.format("%s-bcb-content-", bcbJarPath.toFile().getName()));
        // Every matching entry is extracted, but only the first, in the zip's header order, is
        // kept. The result is empty when the jar has no such entry.
        this.configurationFile = resolveFilesWithFilter(this::isConfigurationDefinition)
                .stream()
                .findFirst();
        this.artifactInfo = artifactInfo;
    }

    public Optional<Path> getComponentConfigurationFile() {
        return configurationFile;
    }

    public ArtifactInfo getArtifactInfo() {
        return artifactInfo;
    }

    private List<Path> resolveFilesWithFilter(Predicate<FileHeader> headerFilter) {
        try {
            return getFileHeaders().stream()
                    .filter(headerFilter)
                    .map(this::extractFile)
                    .collect(Collectors.toList());
        } finally {
            // The finally block walks the temporary tree even when reading headers or extracting
            // fails, so partly extracted files are covered too.
            markTempFilesForRemoval();
        }
    }

    private List<FileHeader> getFileHeaders() {
        try {
            return bcbJarFile.getFileHeaders();
        } catch (ZipException e) {
            throw new IllegalStateException(String.format("Unable to get file headers for '%s'", bcbJarFile.getFile()), e);
        }
    }

    private boolean isConfigurationDefinition(FileHeader header) {
        String fileName = header.getFileName();
        // Checks the end of the full entry name, so a nested
        // "META-INF/x/component-configuration.json" matches, and so does
        // "my-component-configuration.json".
        return fileName.endsWith(DEFAULT_CONFIGURATION_FILE_NAME);
    }

    private Path extractFile(FileHeader header) {
        try {
            // The returned path joins the temporary directory with the entry's relative name,
            // which is where the file is expected to land after extraction.
            bcbJarFile.extractFile(header, bcbTemporaryPath.toAbsolutePath().toString());
            return bcbTemporaryPath.resolve(header.getFileName());
        } catch (ZipException e) {
            throw new IllegalStateException(String.format("Unable to extract template file '%s' from BCB '%s'",
                    header.getFileName(), bcbJarFile.getFile()), e);
        }
    }

    private void markTempFilesForRemoval() {
        try {
            Files.walkFileTree(bcbTemporaryPath, new DeleteOnExitFileVisitor());
        } catch (IOException e) {
            // A failed walk is only logged, so construction still succeeds and the configuration
            // path stays usable.
            logger.warn("Some of the temporary created files were not marked to be deleted", e);
        }
    }

}

/*
 * Opens a BCB jar as a zip and extracts every entry whose path contains "migration-templates" and
 * ends in ".xml" into a temporary folder of its own. It returns the paths of these files, which a
 * caller may then overwrite. After extraction it registers the temporary files for deletion at JVM
 * exit.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BcbZipFile {

    private static final Logger logger = LoggerFactory.getLogger(BcbZipFile.class);

    /**
     * Matched as a substring anywhere in the entry path, so "META-INF/migration-templates/V1.xml"
     * and "old-migration-templates.xml" both qualify.
     */
    private static final String DEFAULT_TEMPLATE_FOLDER = "migration-templates";

    private final ZipFile bcbJarFile;
    private final Path bcbTemporaryPath;

    public BcbZipFile(Path bcbJarPath) {
        this.bcbJarFile = new ZipFile(bcbJarPath.toFile());
        // The prefix carries the jar name, for example "core.jar-bcb-content-", so each jar's
        // extracted files sit in a folder of their own.
        this.bcbTemporaryPath = FileUtils.newTemporaryDirectory(String.format("%s-bcb-content-", bcbJarPath.toFile().getName()));
    }

    public List<Path> getMigrationTemplates() {
        var extractedFiles = getFileHeaders()
                .stream()
                .filter(this::isTemplateFile)
                .map(this::extractFile)
                .collect(Collectors.toList());
        // Runs only after every extraction succeeded, since the files must exist to be visited; an
        // extraction failure throws before this point.
        markTempFilesForRemoval();

        return extractedFiles;
    }

    private List<FileHeader> getFileHeaders() {
        try {
            return bcbJarFile.getFileHeaders();
        } catch (ZipException e) {
            throw new IllegalStateException(String.format("Unable to get file headers for '%s'", bcbJarFile.getFile()), e);
        }
    }

    private boolean isTemplateFile(FileHeader header) {
        String fileName = header.getFileName();

        // The ".xml" check is case-sensitive, so an entry ending in ".XML" is skipped.
        return fileName.contains(DEFAULT_TEMPLATE_FOLDER) && fileName.endsWith(".xml");
    }

    private Path extractFile(FileHeader header) {
        try {
            bcbJarFile.extractFile(header, bcbTemporaryPath.toAbsolutePath().toString());
            // The returned path keeps the entry's folders inside the jar, for example
            // tmp/META-INF/migration-templates/V1.xml.
            return bcbTemporaryPath.resolve(header.getFileName());
        } catch (ZipException e) {
            throw new IllegalStateException(String.format("Unable to extract template file '%s' from BCB '%s'", header.getFileName(), bcbJarFile.getFile()), e);
        }
    }

    private void markTempFilesForRemoval() {
        try {
            Files.walkFileTree(bcbTemporaryPath, new DeleteOnExitFileVisitor());
        } catch (IOException e) {
            // A failure here is only logged, and the extracted templates are still returned.
            logger.warn("Some of the temporary created files were not marked to be deleted", e);
        }
    }

}

/*
 * Unpacks a downloaded bundle zip into a target directory, skipping the meta-info.json entry. Each
 * remaining entry is mapped to a path under that directory, checked to stay inside it, and then
 * created as a folder or written as a file. Any failure surfaces as the unchecked
 * PullModelException.
 */
package com.dorsadex.odf.maven.plugin.export;

import com.dorsadex.odf.maven.plugin.export.exception.PullModelException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class BundlePackageExtractor {

    /**
     * Only an exact match on the entry name is skipped, so a file with this name inside a
     * subfolder is still written.
     */
    private static final String BUNDLE_META_INFO_FILENAME = "meta-info.json";

    public void extract(Path extractionDirectory, File bundlePackage) {
        try (ZipFile zipFile = new ZipFile(bundlePackage)) {
            zipFile.stream()
                    .filter(entry -> !entry.getName().equals(BUNDLE_META_INFO_FILENAME))
                    .forEach(entry -> extractEntry(extractionDirectory, zipFile, entry));
        } catch (IOException e) {
            // Covers opening or closing the zip; a PullModelException thrown while handling an
            // entry passes through unchanged.
            throw new PullModelException(
                    String.format("Error occurred while model extraction: %s", e.getMessage()));
        }

    }

    private void extractEntry(Path outputDir, ZipFile zipFile, ZipEntry entry) {
        try {
            File entryDestination = new File(outputDir.toFile(), entry.getName());
            // Reject entries that would be written outside the output directory
            Path rootPath = outputDir.toAbsolutePath().normalize();
            // For example, an entry named "../pom.xml" normalizes to the parent of the output
            // directory and fails this prefix check.
            if (!entryDestination.toPath().toAbsolutePath().normalize().startsWith(rootPath)) {
                throw new PullModelException(String.format("Failed to extract file: %s", entry.getName()));
            }
            if (entry.isDirectory()) {
                entryDestination.mkdirs();
            } else {
                File parentFile = entryDestination.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }

                // Overwrites any file already at the destination.
                FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), entryDestination);
            }
        } catch (IOException e) {
            throw new PullModelException(String.format("Failed to extract file: %s", entry.getName()));
        }

    }

}

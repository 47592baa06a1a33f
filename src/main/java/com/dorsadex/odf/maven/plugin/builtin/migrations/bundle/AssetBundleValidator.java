/*
 * Decides whether an asset bundle, given as a resource folder or a zip file, contains
 * datastore/migrations/versioned/_changelist.xml as a path suffix anywhere inside it. A regular
 * file is checked by its zip entry names, and a directory by walking its whole tree. Read errors
 * become ComponentGoalRuntimeException.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import static com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.AssetBundleStructureConstants.VERSIONED_CHANGELOG_PATH;

import com.dorsadex.odf.maven.plugin.builtin.migrations.ComponentGoalRuntimeException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

public class AssetBundleValidator {

    private final Path assetBundleResourceFolder;

    public AssetBundleValidator(Path assetBundleResourceFolder) {
        this.assetBundleResourceFolder = assetBundleResourceFolder;
    }

    /**
     * For an asset bundle zip, whose entries are checked by the same rule as a folder's files.
     */
    public AssetBundleValidator(File assetBundleZip) {
        this(assetBundleZip.toPath());
    }

    /**
     * A missing or non-directory folder returns false before any walk is attempted; a file is
     * read as a zip.
     */
    public boolean hasMinimalRequiredStructure() {
        if (assetBundleResourceFolder.toFile().isFile()) {
            return existsInZip(VERSIONED_CHANGELOG_PATH);
        }
        return assetBundleResourceFolder.toFile().isDirectory()
                && existsOnPath(VERSIONED_CHANGELOG_PATH);
    }

    /**
     * Matching compares whole name elements. For example,
     * "bundle/datastore/migrations/versioned/_changelist.xml" matches, but "x_changelist.xml" in
     * the same folders does not. The zip is closed before the method returns.
     */
    boolean existsInZip(Path elementPath) {
        try (ZipFile zipFile = new ZipFile(assetBundleResourceFolder.toFile())) {
            return zipFile.stream()
                    .anyMatch(entry -> Paths.get(entry.getName()).endsWith(elementPath));
        } catch (IOException e) {
            throw new ComponentGoalRuntimeException("Unable to read asset bundle zip.", e);
        }
    }

    /**
     * Files.walk reaches nested folders at any depth. The stream is closed by try-with-resources
     * so that the directory handles it opens are released.
     */
    boolean existsOnPath(Path elementPath) {
        try (Stream<Path> filesStream = Files.walk(assetBundleResourceFolder)) {
            return filesStream.map(Path::toAbsolutePath)
                    .anyMatch(path -> path.endsWith(elementPath));
        } catch (IOException e) {
            throw new ComponentGoalRuntimeException("Unable to read resource folder.", e);
        }
    }
}

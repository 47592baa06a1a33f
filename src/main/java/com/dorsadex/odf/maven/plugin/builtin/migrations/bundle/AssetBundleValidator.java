package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import static com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.AssetBundleStructureConstants.VERSIONED_CHANGELOG_PATH;

import com.dorsadex.odf.maven.plugin.builtin.migrations.ComponentGoalRuntimeException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class AssetBundleValidator {

    private final Path assetBundleResourceFolder;

    public AssetBundleValidator(Path assetBundleResourceFolder) {
        this.assetBundleResourceFolder = assetBundleResourceFolder;
    }

    /**
     * A missing or non-directory folder returns false before any walk is attempted.
     */
    public boolean hasMinimalRequiredStructure() {
        return assetBundleResourceFolder.toFile().isDirectory()
                && existsOnPath(VERSIONED_CHANGELOG_PATH);
    }

    /**
     * Walks the whole tree and matches by path suffix, so the element may sit at any depth, e.g.
     * a/datastore/migrations/versioned/_changelist.xml matches.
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

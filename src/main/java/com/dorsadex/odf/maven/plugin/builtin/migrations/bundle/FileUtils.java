package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * The baseName is a prefix; the file system appends a unique suffix.
     */
    public static Path newTemporaryDirectory(String baseName) {
        try {
            return Files.createTempDirectory(baseName);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to create temporary directory", e);
        }
    }
}

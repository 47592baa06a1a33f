package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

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

    /**
     * Matcher for Files.find: a regular file whose name ends with ".zip".
     */
    public static boolean isZip(Path path, BasicFileAttributes attributes) {
        return attributes.isRegularFile() && path.getFileName().toString().endsWith(".zip");
    }

    /**
     * Matcher for Files.find: a regular file whose name ends with ".jar".
     */
    public static boolean isJar(Path path, BasicFileAttributes attributes) {
        return attributes.isRegularFile() && path.getFileName().toString().endsWith(".jar");
    }
}

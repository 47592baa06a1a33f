package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Marks every folder and file it visits for deletion when the JVM exits; folders are marked
 * before their content, so the content is deleted first.
 */
class DeleteOnExitFileVisitor extends SimpleFileVisitor<Path> {

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        // The folder is registered before the files inside it, and the JVM deletes in reverse
        // order of registration, so a folder is removed only after its content is gone.
        dir.toFile().deleteOnExit();
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        file.toFile().deleteOnExit();
        return FileVisitResult.CONTINUE;
    }
}

package com.dorsadex.odf.maven.plugin.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.dorsadex.odf.maven.plugin.export.exception.PullModelException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundlePackageExtractorTest {

    @TempDir
    Path dir;

    @Test
    void skipsOnlyTopLevelMetaInfo() throws IOException {
        new BundlePackageExtractor().extract(out(), zipFile("meta-info.json", "a.txt", "sub/meta-info.json"));

        assertFalse(Files.exists(out().resolve("meta-info.json")));
        assertEquals("a.txt", Files.readString(out().resolve("a.txt")));
        assertEquals("sub/meta-info.json", Files.readString(out().resolve("sub/meta-info.json")));
    }

    @Test
    void refusesEntryOutsideTargetFolder() throws IOException {
        File zip = zipFile("../evil.txt");
        Files.createDirectories(out()); // so only the guard, not a failing write, can stop it

        PullModelException e = assertThrows(PullModelException.class, () -> new BundlePackageExtractor().extract(out(), zip));
        assertEquals("Failed to extract file: ../evil.txt", e.getMessage());
        assertFalse(Files.exists(dir.resolve("evil.txt")));
    }

    private Path out() {
        return dir.resolve("out");
    }

    private File zipFile(String... names) throws IOException {
        return Files.write(dir.resolve("bundle.zip"), ModelExportPluginMojoTest.zip(names)).toFile();
    }
}

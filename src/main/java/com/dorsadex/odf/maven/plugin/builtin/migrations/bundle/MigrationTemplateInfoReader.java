/*
 * Finds migration templates packed inside an outer JAR. Each nested .jar entry whose manifest
 * announces a template is extracted to a temp file and reopened, and the template entry named in
 * its manifest is extracted as well. Manifest parsing is left to TemplateManifestReader. The outer
 * JAR stays open while nested JARs are extracted, and every temp file is marked for deletion on
 * JVM exit.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class MigrationTemplateInfoReader {

    private final Path bcbJarFile;

    public MigrationTemplateInfoReader(Path bcbJarFile) {
        this.bcbJarFile = Objects.requireNonNull(bcbJarFile);
    }

    public List<MigrationTemplateInfo> read() {
        try (JarFile jarFile = new JarFile(bcbJarFile.toFile())) {
            List<JarEntry> innerJars = jarFile.stream()
                    .filter(entry -> entry.getName().endsWith(".jar"))
                    .collect(Collectors.toList());

            // Two passes: the manifest is first read from a stream to decide, and only matching
            // nested JARs are written to disk so JarFile can open them.
            List<Path> jarsWithTemplate = innerJars.stream().map(jarEntry -> extractJarWithTemplate(jarFile, jarEntry))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());

            List<MigrationTemplateInfo> result = new ArrayList<>();
            for (Path jarWithTemplate : jarsWithTemplate) {
                try (JarFile innerJar = new JarFile(jarWithTemplate.toFile())) {
                    // The name given here is the temp file's path, not the nested entry name used
                    // in the first pass.
                    TemplateManifestReader manifestReader = new TemplateManifestReader(innerJar.getManifest(), innerJar.getName());

                    String templatePath = manifestReader.getTemplatePath();
                    JarEntry templateEntry = innerJar.getJarEntry(templatePath);

                    String templateName = Paths.get(templateEntry.getName()).getFileName().toString();
                    Path templateFile = copyJarEntryToTmpFile(innerJar, templateEntry);

                    String uniqueKey = manifestReader.getUniqueKey();
                    List<String> requiredTemplates = manifestReader.getRequiredTemplates();

                    result.add(new MigrationTemplateInfo(templateFile, uniqueKey, requiredTemplates, templateName));
                }
            }

            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Unable to read %s", bcbJarFile), e);
        }
    }

    private static Optional<Path> extractJarWithTemplate(JarFile jarFile, JarEntry jarEntry) {
        try (JarInputStream jarInputStream = new JarInputStream(jarFile.getInputStream(jarEntry))) {
            TemplateManifestReader manifestReader = new TemplateManifestReader(jarInputStream.getManifest(), jarEntry.getName());
            return manifestReader.containsTemplate() ? Optional.of(copyJarEntryToTmpFile(jarFile, jarEntry)) : Optional.empty();
        } catch (IOException e) {
            // The wrapping keeps the stream lambda legal; an UncheckedIOException is not an
            // IOException, so it passes through read's catch unchanged.
            throw new UncheckedIOException(String.format("Unable to read JAR entry '%s'", jarEntry.getName()), e);
        }
    }

    private static Path copyJarEntryToTmpFile(JarFile jarFile, JarEntry jarEntry) throws IOException {
        String jarName = Paths.get(jarEntry.getName()).getFileName().toString();
        // jarName is used as the suffix, so the temp file ends with the entry's own name, e.g.
        // MTR-123foo.jar.
        Path tempJarFile = Files.createTempFile("MTR-", jarName);
        tempJarFile.toFile().deleteOnExit();

        try (InputStream inputStream = jarFile.getInputStream(jarEntry)) {
            FileUtils.copyInputStreamToFile(inputStream, tempJarFile.toFile());
        }

        return tempJarFile;
    }
}

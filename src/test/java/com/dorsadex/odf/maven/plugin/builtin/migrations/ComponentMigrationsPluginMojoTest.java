/*
 * Checks the mojo that post-processes zips in the build directory. A zip with the versioned
 * changelog and a component jar under artifactory-dependency gets that jar's templates rendered
 * into the versioned folder and included between init.xml and records.xml. Any other zip must stay
 * byte for byte the same. The rendered text "my-uc 1.0" comes from the meta-info file given to the
 * mojo, not from the "{}" inside the zip.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations;

import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.archive;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.changeSet;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.changelog;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.include;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.includes;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentMigrationsPluginMojoTest {

    private static final String VERSIONED = "datastore/migrations/versioned/";

    @TempDir
    Path tmp;

    @Test
    void addsRenderedComponentTemplatesBeforeRecordsInBundleZipsOnly() throws Exception {
        Path target = tmp.resolve("target");
        // The same template serves both files; the id assertion shows that {$unique_key} must
        // become the file name without its extension.
        String template = changelog(changeSet("{$unique_key}", "{$use_case_code} {$version}") + "\n");
        byte[] component = archive(null, "migration-templates/first.xml", template, "migration-templates/second.xml", template);
        // The bundle zip holds the versioned changelog, the entry that marks a zip as a bundle in
        // the validator test, plus one component jar with two templates.
        Path bundle = write(target.resolve("bundle.zip"), archive(null,
                "meta-info.json", "{}",
                VERSIONED + "_changelist.xml", changelog(include("init.xml") + include("records.xml") + "\n"),
                VERSIONED + "records.xml", changelog(""),
                "artifactory-dependency/bcb/some-component.jar", component));
        // A zip without the versioned changelog; its bytes are kept to prove the mojo leaves it
        // untouched.
        Path other = write(target.resolve("other.zip"), archive(null, "readme.txt", "not a bundle"));
        byte[] otherBefore = Files.readAllBytes(other);

        ComponentMigrationsPluginMojo mojo = new ComponentMigrationsPluginMojo();
        mojo.metaInfoFile = write(tmp.resolve("src/main/resources/meta-info.json"),
                "{\"USE_CASE_CODE\":\"my-uc\",\"USE_CASE_VERSION\":\"1.0\"}").toFile();
        // Only the build directory is set on the project; the zips are placed there.
        mojo.project = new MavenProject();
        mojo.project.getBuild().setDirectory(target.toString());
        mojo.execute();

        try (ZipFile zip = new ZipFile(bundle.toFile())) {
            for (String name : List.of("first", "second")) {
                // Each template must be written into the versioned folder under its own file name.
                String rendered = new String(zip.getInputStream(zip.getEntry(VERSIONED + name + ".xml")).readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(rendered.contains("id=\"" + name + "\"") && rendered.contains("my-uc 1.0"), rendered);
            }
            // The changelog is copied out of the zip so the file-based includes helper can parse
            // it.
            Path changelog = write(tmp.resolve("extracted.xml"), zip.getInputStream(zip.getEntry(VERSIONED + "_changelist.xml")).readAllBytes());
            // The new includes must sit after init.xml and before records.xml, in the order first,
            // second.
            assertEquals(List.of("init.xml", "first.xml", "second.xml", "records.xml"), includes(changelog));
        }
        assertArrayEquals(otherBefore, Files.readAllBytes(other));
    }
}

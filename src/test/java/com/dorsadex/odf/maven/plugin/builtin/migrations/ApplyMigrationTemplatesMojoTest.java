/*
 * Runs the template-applying mojo against a temporary project whose only dependency is a
 * system-scoped jar on disk. That outer jar holds two nested template jars, b.jar, which requires
 * a.xml, and a.jar. setUp writes the versioned changelog with init.xml and records.xml, a
 * meta-info file and the outer jar. Each test then calls execute and reads the files the mojo
 * writes next to the changelog. The tests check placeholder rendering, the order of the added
 * includes, and the strategy that keeps an existing file and only appends changesets it lacks.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations;

import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.archive;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.changeSet;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.changelog;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.include;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.includes;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.MigrationTemplateModificationStrategy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Resource;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplyMigrationTemplatesMojoTest {

    @TempDir
    Path tmp;
    Path versioned;
    ApplyMigrationTemplatesMojo mojo = new ApplyMigrationTemplatesMojo();

    @BeforeEach
    void setUp() throws Exception {
        Path resources = tmp.resolve("src/main/resources");
        versioned = resources.resolve("datastore/migrations/versioned");
        // include() opens with a newline and indent, so the root's first child is whitespace text
        // rather than the init.xml include; registering after that first child puts the templates
        // ahead of init.xml.
        write(versioned.resolve("_changelist.xml"), changelog(include("init.xml") + include("records.xml") + "\n"));
        // USE_CASE_CODE my-uc and DATA_MODEL_VERSION 2.1 are the values the first test expects in
        // the rendered comment.
        mojo.metaInfoFile = write(resources.resolve("meta-info.json"),
                "{\"USE_CASE_CODE\":\"my-uc\",\"USE_CASE_VERSION\":\"1.0\",\"DATA_MODEL_VERSION\":\"2.1\"}").toFile();
        // b.xml requires a.xml and comes first in the outer jar
        byte[] outer = archive(null,
                "lib/b.jar", template("b.xml", "key-b", "a.xml"),
                "lib/a.jar", template("a.xml", "key-a", null));
        Dependency dependency = new Dependency();
        dependency.setGroupId("g");
        dependency.setArtifactId("templates");
        dependency.setVersion("1.0");
        dependency.setScope("system");
        // The system path is the jar just written to the temp folder, which gives the dependency a
        // file without any repository.
        dependency.setSystemPath(write(tmp.resolve("templates.jar"), outer).toString());
        Resource resource = new Resource();
        resource.setDirectory(resources.toString());
        MavenProject project = new MavenProject();
        // The build directory points into the temp folder, so anything the mojo writes under
        // target stays there.
        project.getBuild().setDirectory(tmp.resolve("target").toString());
        project.addResource(resource);
        project.setDependencies(List.of(dependency));
        mojo.mavenProject = project;
    }

    /**
     * Builds one nested jar. Its manifest names the template path and key, plus the requirement
     * when requires is not null. Its only entry is a changelog with two changesets whose ids and
     * first comment use the placeholders.
     */
    private static byte[] template(String name, String key, String requires) throws Exception {
        Map<String, String> manifest = requires == null
                ? Map.of("Migration-Template", "templates/" + name, "Migration-Template-Key", key)
                : Map.of("Migration-Template", "templates/" + name, "Migration-Template-Key", key, "Migration-Template-Requires", requires);
        return archive(manifest, "templates/" + name,
                changelog(changeSet("{$unique_key}-1", "{$use_case_code} {$version} {$datastore_name:doc}")
                        + changeSet("{$unique_key}-2", "second") + "\n"));
    }

    @Test
    void rendersTemplatesAndRegistersThemInRequirementOrderAfterFirstChild() throws Exception {
        // Each template has its own key, so the ids become key-a-1, key-a-2, key-b-1 and key-b-2.
        mojo.execute();

        String a = Files.readString(versioned.resolve("a.xml"));
        // my-uc, 2.1 and doc render as uc_my_uc_doc_v2_1 for the datastore name placeholder.
        assertTrue(a.contains("id=\"key-a-1\"") && a.contains("<comment>my-uc 2.1 uc_my_uc_doc_v2_1</comment>"), a);
        assertTrue(Files.readString(versioned.resolve("b.xml")).contains("id=\"key-b-1\""));
        // a.xml precedes b.xml even though b.jar comes first in the outer jar, because b requires
        // a.
        assertEquals(List.of("a.xml", "b.xml", "init.xml", "records.xml"), includes(versioned.resolve("_changelist.xml")));
    }

    @Test
    void addNewChangesetsKeepsExistingFileAndAppendsOnlyMissingIds() throws Exception {
        // A local a.xml already holds key-a-1, with a comment that differs from the template's.
        write(versioned.resolve("a.xml"), changelog(changeSet("key-a-1", "edited locally") + "\n"));
        // The field is set by reflection, so it need not be visible to the test.
        TestFiles.setField(mojo, "modificationStrategy", MigrationTemplateModificationStrategy.ADD_NEW_CHANGESETS);

        mojo.execute();

        String a = Files.readString(versioned.resolve("a.xml"));
        assertTrue(a.contains("edited locally") && !a.contains("my-uc"), a);
        // Splitting on the id and subtracting one counts its occurrences; exactly one means the
        // existing changeset was not duplicated.
        assertEquals(1, a.split("id=\"key-a-1\"").length - 1, a);
        // key-a-2 must come after the kept changeset, that is, appended at the end.
        assertTrue(a.indexOf("id=\"key-a-2\"") > a.indexOf("edited locally"), a);
    }
}

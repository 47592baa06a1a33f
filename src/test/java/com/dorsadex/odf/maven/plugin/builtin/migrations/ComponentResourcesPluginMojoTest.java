/*
 * Exercises the mojo that merges component configurations from dependency jars into the project's
 * configuration.json. setUp creates a resources folder with an empty versioned changelog and a
 * configuration holding one own component. components() turns each JSON array argument into a
 * system-scoped jar dependency g:compN:2.0 that carries config/component-configuration.json. The
 * tests check appending and panel wrapping, and that a duplicated key makes execute fail without
 * touching the file.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations;

import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.archive;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentResourcesPluginMojoTest {

    @TempDir
    Path tmp;
    Path configuration;
    ComponentResourcesPluginMojo mojo = new ComponentResourcesPluginMojo();

    @BeforeEach
    void setUp() throws Exception {
        Path resources = tmp.resolve("src/main/resources");
        write(resources.resolve("datastore/migrations/versioned/_changelist.xml"), TestFiles.changelog(""));
        configuration = write(resources.resolve("configuration.json"), "{\"components\":[{\"key\":\"own\",\"type\":\"textfield\"}]}");
        Resource resource = new Resource();
        resource.setDirectory(resources.toString());
        mojo.mavenProject = new MavenProject();
        mojo.mavenProject.setGroupId("g");
        mojo.mavenProject.setArtifactId("bundle");
        mojo.mavenProject.setVersion("1.0");
        mojo.mavenProject.addResource(resource);
    }

    private void components(String... componentsJson) throws Exception {
        List<Dependency> dependencies = new ArrayList<>();
        // Index i gives artifact id compi and jar file compi.jar, so the first argument becomes
        // comp0.
        for (int i = 0; i < componentsJson.length; i++) {
            Dependency dependency = new Dependency();
            dependency.setGroupId("g");
            dependency.setArtifactId("comp" + i);
            dependency.setVersion("2.0");
            dependency.setScope("system");
            // Each jar has no manifest and a single entry that wraps the given array in a
            // components object.
            byte[] jar = archive(null, "config/component-configuration.json", "{\"components\":" + componentsJson[i] + "}");
            dependency.setSystemPath(write(tmp.resolve("comp" + i + ".jar"), jar).toString());
            dependencies.add(dependency);
        }
        mojo.mavenProject.setDependencies(dependencies);
    }

    @Test
    void appendsComponentsWrappingThoseThatAreNotAllPanels() throws Exception {
        // comp0 has a bare textfield, while comp1 already has nothing but a panel.
        components("[{\"key\":\"field\",\"type\":\"textfield\"}]",
                "[{\"key\":\"ready\",\"type\":\"panel\",\"components\":[]}]");

        mojo.execute();

        JsonArray merged = merged();
        // Three entries are expected: own, a panel wrapping comp0's field, and comp1's panel taken
        // over as it is.
        assertEquals(3, merged.size());
        assertEquals("own", merged.get(0).getAsJsonObject().get("key").getAsString());
        JsonObject wrapper = merged.get(1).getAsJsonObject();
        assertEquals("panel", wrapper.get("type").getAsString());
        // The wrapper label is built from the dependency's group and artifact id, the words
        // component configuration, and v followed by its version.
        assertEquals("g:comp0 component configuration v2.0", wrapper.get("label").getAsString());
        assertEquals("field", wrapper.getAsJsonArray("components").get(0).getAsJsonObject().get("key").getAsString());
        // JsonElement equality compares content, so comp1's panel must come through with no
        // wrapper and no added fields.
        assertEquals(JsonParser.parseString("{\"key\":\"ready\",\"type\":\"panel\",\"components\":[]}"), merged.get(2));
    }

    @Test
    void duplicatedKeyFailsAndLeavesConfigurationUnchanged() throws Exception {
        String before = Files.readString(configuration);
        // The key own sits inside a panel here, so the duplicate check has to look into nested
        // components to catch it.
        components("[{\"key\":\"p\",\"type\":\"panel\",\"components\":[{\"key\":\"own\",\"type\":\"textfield\"}]}]");

        MojoFailureException e = assertThrows(MojoFailureException.class, mojo::execute);
        assertTrue(e.getMessage().contains("duplicated key"), e.getMessage());
        // The configuration must be unchanged, so the failure has to come before anything is
        // written.
        assertEquals(before, Files.readString(configuration));
    }

    private JsonArray merged() throws Exception {
        return JsonParser.parseString(Files.readString(configuration)).getAsJsonObject().getAsJsonArray("components");
    }
}

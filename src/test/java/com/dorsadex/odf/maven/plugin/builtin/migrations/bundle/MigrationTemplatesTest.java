package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.odf.maven.plugin.builtin.migrations.template.RegexpTemplateHandler;
import com.dorsadex.odf.maven.plugin.utils.DatastoreName;
import com.dorsadex.odf.maven.plugin.utils.metadata.BundleMetadata;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MigrationTemplatesTest {

    private static MigrationTemplateInfo info(String name, String... requires) {
        return new MigrationTemplateInfo(Paths.get(name), "key-" + name, List.of(requires), name);
    }

    private static List<String> sortedNames(MigrationTemplateInfo... templates) {
        return new MigrationTemplateSorter(List.of(templates)).getSorted().stream()
                .map(MigrationTemplateInfo::getTemplateName).collect(Collectors.toList());
    }

    @Test
    void sorterPutsEveryTemplateAfterItsRequirementsAndRejectsDirectCycle() {
        assertEquals(List.of("a.xml", "b.xml", "c.xml"),
                sortedNames(info("c.xml", "a.xml", "b.xml"), info("b.xml", "a.xml"), info("a.xml")));

        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> sortedNames(info("x.xml", "y.xml"), info("y.xml", "x.xml")));
        assertTrue(e.getMessage().startsWith("Cyclic dependency detected"), e.getMessage());
    }

    @Test
    void handlerFillsKnownPlaceholdersAndLeavesOthers() {
        // no DATA_MODEL_VERSION: {$version} falls back to USE_CASE_VERSION
        BundleMetadata metadata = new BundleMetadata(Map.of("USE_CASE_CODE", "my-uc", "USE_CASE_VERSION", "1.0"));
        RegexpTemplateHandler handler = new RegexpTemplateHandler(metadata, new DatastoreName(metadata), "key");

        assertEquals("my-uc|1.0|key|uc_my_uc_inv_item_v1_0|{$other}",
                handler.apply("{$use_case_code}|{$version}|{$unique_key}|{$datastore_name:inv.item}|{$other}"));
    }
}

/*
 * Unit tests for bundle checking and changelog editing. One test checks that the validator
 * recognises bundles by the path of their versioned changelog. The others open a changelog in a
 * temp folder and register a migration file first, after a given node, or copied in and registered
 * last. They then read the include order from the live document and, after close, from the file.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.archive;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.changelog;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.include;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.includes;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

class MigrationChangelogTest {

    @TempDir
    Path tmp;

    @Test
    void validatorAcceptsOnlyZipsHoldingTheVersionedChangelog() throws Exception {
        // The two zips differ only in where the changelog sits: in the versioned folder, or one
        // level up.
        Path bundle = write(tmp.resolve("bundle.zip"), archive(null, "datastore/migrations/versioned/_changelist.xml", "<x/>"));
        Path other = write(tmp.resolve("other.zip"), archive(null, "datastore/migrations/_changelist.xml", "<x/>"));

        assertTrue(new AssetBundleValidator(bundle.toFile()).hasMinimalRequiredStructure());
        assertFalse(new AssetBundleValidator(other.toFile()).hasMinimalRequiredStructure());
    }

    @Test
    void copyAndRegisterLastNeedsRecordsInclude() throws Exception {
        write(tmp.resolve("_changelist.xml"), changelog(include("init.xml") + "\n"));
        Path migration = write(tmp.resolve("src/m.xml"), "<x/>");

        try (MigrationChangelog changelog = new MigrationChangelog(tmp)) {
            // The changelog lists only init.xml, so with no records.xml include the call must
            // throw IllegalStateException.
            assertThrows(IllegalStateException.class, () -> changelog.copyAndRegisterLast(migration));
        }
    }

    @Test
    void reRegisteringMovesTheIncludeInsteadOfDuplicatingIt() throws Exception {
        write(tmp.resolve("_changelist.xml"), changelog(include("init.xml") + include("a.xml") + include("records.xml") + "\n"));

        try (MigrationChangelog changelog = new MigrationChangelog(tmp)) {
            // a.xml is already included, so registering it first must move that element to the
            // front rather than add a second one.
            changelog.registerFirst(tmp.resolve("a.xml"));
            assertEquals(List.of("a.xml", "init.xml", "records.xml"), includes(changelog.getDocument()));

            // After the move, index 2 is records.xml, the last of the three includes.
            Node records = changelog.getDocument().getElementsByTagNameNS("*", "include").item(2);
            // Registering after records moves a.xml from the front to the end.
            changelog.registerAfter(tmp.resolve("a.xml"), records);
            assertEquals(List.of("init.xml", "records.xml", "a.xml"), includes(changelog.getDocument()));
        }
        // The file is read after the try block, so closing the changelog must have saved the
        // edits.
        assertEquals(List.of("init.xml", "records.xml", "a.xml"), includes(tmp.resolve("_changelist.xml")));
    }

    @Test
    void reRegisteringKeepsAnAdjacentInclude() throws Exception {
        // There is no whitespace between the includes, so a.xml's next sibling is the records.xml
        // element itself.
        write(tmp.resolve("_changelist.xml"), changelog("<include file=\"a.xml\"/><include file=\"records.xml\"/>"));

        try (MigrationChangelog changelog = new MigrationChangelog(tmp)) {
            // a.xml is already first; moving it must not lose the records.xml include next to it.
            changelog.registerFirst(tmp.resolve("a.xml"));
            assertEquals(List.of("a.xml", "records.xml"), includes(changelog.getDocument()));
        }
    }
}

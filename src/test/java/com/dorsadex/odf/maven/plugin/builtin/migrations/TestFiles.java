/*
 * Static helpers shared by the migration tests. They cover string builders for Liquibase-style
 * changelog XML, an in-memory zip or jar writer, a file writer that creates parent folders,
 * readers that list include file names in document order, and a reflective field setter. The
 * strings from changelog, include and changeSet are meant to be concatenated, as in
 * changelog(include("a.xml") + "\n").
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Small builders for the zips, jars and changelogs the tests need. */
public final class TestFiles {

    /**
     * Declares the dbchangelog namespace as the default, so every include and changeSet written
     * inside is in that namespace.
     */
    public static final String CHANGELOG_OPEN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog"
            + " http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-4.0.xsd\">";

    private TestFiles() {
    }

    /** A changelog document around the given body. */
    public static String changelog(String body) {
        return CHANGELOG_OPEN + body + "</databaseChangeLog>\n";
    }

    public static String include(String file) {
        // Each include starts with a newline and four spaces, so the parsed document has a
        // whitespace text node before every include.
        return "\n    <include file=\"" + file + "\" relativeToChangelogFile=\"true\"/>";
    }

    public static String changeSet(String id, String body) {
        // id and body are inserted without escaping, so they must hold no quotes or markup;
        // placeholders such as {$unique_key} pass through as plain text.
        return "\n    <changeSet id=\"" + id + "\" author=\"test\"><comment>" + body + "</comment></changeSet>";
    }

    /** A zip of name/content pairs (String or byte[]); a jar with that main manifest if one is given. */
    public static byte[] archive(Map<String, String> manifest, Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // With a manifest, JarOutputStream writes it as the first entry. Closing the stream at the
        // end of the try block finishes the archive before the bytes are taken.
        try (ZipOutputStream out = manifest == null ? new ZipOutputStream(bytes) : new JarOutputStream(bytes, manifest(manifest))) {
            // Entries must come in name/content pairs; an odd count fails on entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                // Strings are encoded as UTF-8; anything else must be a byte[], or the cast fails.
                out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static Path write(Path file, Object content) throws IOException {
        // Parent folders are created first, so a deep path such as
        // src/main/resources/meta-info.json can be written in one call.
        Files.createDirectories(file.getParent());
        return Files.write(file, content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
    }

    /** The file attributes of all include elements, in document order. */
    public static List<String> includes(Document document) {
        // The wildcard namespace with local name include finds the elements whether or not they
        // carry a prefix.
        NodeList nodes = document.getElementsByTagNameNS("*", "include");
        List<String> files = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            files.add(((Element) nodes.item(i)).getAttribute("file"));
        }
        return files;
    }

    public static List<String> includes(Path changelog) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS to match; without it, parsed
        // elements have no local name.
        factory.setNamespaceAware(true);
        return includes(factory.newDocumentBuilder().parse(changelog.toFile()));
    }

    public static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not inherited.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Manifest manifest(Map<String, String> attributes) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // putValue takes names as plain strings, so custom names such as Migration-Template need
        // no Attributes.Name constants.
        attributes.forEach((name, value) -> manifest.getMainAttributes().putValue(name, value));
        return manifest;
    }
}

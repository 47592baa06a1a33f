/*
 * Renders one migration template into a temporary XML file: it copies the template, substitutes
 * variables through RegexpTemplateHandler, then rewrites the schemaLocation attribute so
 * namespaces the template already declares point at the caller's relative locations. Each apply
 * call produces a fresh temp file marked for deletion on JVM exit, so the result must be copied
 * elsewhere to persist.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import com.dorsadex.odf.maven.plugin.builtin.migrations.template.RegexpTemplateHandler;
import com.dorsadex.odf.maven.plugin.utils.DatastoreName;
import com.dorsadex.odf.maven.plugin.utils.metadata.BundleMetadata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

public class MigrationTemplate {

    private final BundleMetadata metadata;
    private final Path templateFile;
    private final DatastoreName datastoreName;

    public MigrationTemplate(BundleMetadata metadata, Path templateFile) {
        this.metadata = Objects.requireNonNull(metadata);
        this.templateFile = Objects.requireNonNull(templateFile);
        this.datastoreName = new DatastoreName(metadata);
    }

    /**
     * Applies variables to template.
     *
     * @param uniqueKey             - unique key passed to the template handler
     * @param relativeSchemaLocations - relative schema locations to be updated in <code>changelog</code> file
     * @return modified template file copy
     */
    public Path apply(String uniqueKey, Map<String, String> relativeSchemaLocations) {
        try {
            Path tempFile = createTempCopy();
            String templateContent = Files.readString(templateFile);
            RegexpTemplateHandler handler = new RegexpTemplateHandler(metadata, datastoreName, uniqueKey);
            String result = handler.apply(templateContent);

            Map<String, String> schemas = SchemaLocationUtils.getSchemas(result);
            // Only namespaces the rendered template already declares are overridden, e.g. given
            // {a: x.xsd, b: y.xsd} and a template declaring only a, a becomes x.xsd and b is
            // ignored.
            relativeSchemaLocations.forEach((namespace, path) -> {
                if (schemas.containsKey(namespace)) {
                    schemas.put(namespace, path);
                }
            });

            // The rendered text overwrites the earlier copy; a template without a schemaLocation
            // attribute makes updateSchemaLocationProperty throw IllegalStateException.
            return Files.writeString(tempFile, SchemaLocationUtils.updateSchemaLocationProperty(result, schemas));
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to apply migration template", e);
        }
    }

    private Path createTempCopy() {
        try {
            // The temp name keeps the template's base name plus a random part, e.g. init.xml gives
            // something like init-123.xml.
            Path tempFile = Files.createTempFile(FilenameUtils.removeExtension(templateFile.getFileName().toString()) + "-", ".xml");
            Files.copy(templateFile, tempFile, StandardCopyOption.REPLACE_EXISTING);
            tempFile.toFile().deleteOnExit();
            return tempFile;
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to create temporary file copy", e);
        }
    }
}

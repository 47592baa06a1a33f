/*
 * Applies a set of migration templates to a bundle's versioned migrations folder and registers
 * each one in its changelog. Templates are ordered by their requirements and rendered to temp
 * files using the changelog's relative schema locations. Each rendered file is then copied in,
 * merged or overwritten, depending on the strategy. Each include goes right after the previous
 * one, starting after the standard migration file if one is set, or after the root's first child
 * otherwise. The changelog is saved when the try-with-resources block closes it.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import com.dorsadex.odf.maven.plugin.utils.metadata.BundleMetadata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class MigrationTemplatesHandler {

    private static final Logger logger = LoggerFactory.getLogger(MigrationTemplatesHandler.class);

    private final BundleMetadata metadata;
    private final Path versionedMigrationsFolder;
    private final String standardMigrationFile;

    public MigrationTemplatesHandler(BundleMetadata metadata, Path versionedMigrationsFolder, String standardMigrationFile) {
        this.metadata = Objects.requireNonNull(metadata);
        this.versionedMigrationsFolder = Objects.requireNonNull(versionedMigrationsFolder);
        // Trimmed so a value with surrounding spaces still matches the first include's file
        // attribute, which is compared exactly.
        this.standardMigrationFile = (standardMigrationFile == null) ? null : standardMigrationFile.trim();
    }

    public void sortAndApply(List<MigrationTemplateInfo> templates, MigrationTemplateModificationStrategy modificationStrategy) {
        try (MigrationChangelog changelog = new MigrationChangelog(versionedMigrationsFolder)) {
            Node targetNode = findTargetNode(changelog);
            // Only relative schema locations are carried over into the templates
            Map<String, String> relativeSchemaLocations = SchemaLocationUtils.getSchemas(changelog.getDocument()).entrySet().stream()
                    .filter(entry -> SchemaLocationUtils.isRelativeUri(entry.getValue()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            List<MigrationTemplateInfo> sortedTemplates = new MigrationTemplateSorter(templates).getSorted();
            logTemplates(sortedTemplates);

            for (MigrationTemplateInfo templateInfo : sortedTemplates) {
                logger.info("Applying migration template: '{}'", templateInfo.getTemplateName());

                Path templateSrcFile = templateInfo.getMigrationTemplate(metadata).apply(templateInfo.getUniqueKey(),
                        relativeSchemaLocations);
                // The target keeps the template's bare file name, so two templates with the same
                // name write to the same file.
                Path templateTargetFile = versionedMigrationsFolder.resolve(templateInfo.getTemplateName());

                if (templateTargetFile.toFile().exists()) {
                    logger.info("Template file '{}' already exists. Updating changesets...", templateTargetFile);
                    // ADD_NEW_CHANGESETS merges into the existing file; any other value,
                    // REPLACE_ALL or null, overwrites it.
                    if (modificationStrategy == MigrationTemplateModificationStrategy.ADD_NEW_CHANGESETS) {
                        updateNodes(templateSrcFile, templateTargetFile);
                    } else {
                        Files.copy(templateSrcFile, templateTargetFile, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else {
                    logger.info("Registering new template file '{}'", templateTargetFile);
                    Files.copy(templateSrcFile, templateTargetFile);
                }
                // Each new include becomes the anchor for the next, so templates appear in sorted
                // order; registerAfter drops any earlier include for the same path, so rerunning
                // does not duplicate entries.
                targetNode = changelog.registerAfter(templateTargetFile, targetNode);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Error occurred while applying migration templates", e);
        }
    }

    private Node findTargetNode(MigrationChangelog changelog) {
        Optional<Path> standardMigrationFilePath = getStandardMigrationFilePath();
        if (standardMigrationFilePath.isPresent()) {
            // With a standard file configured, the first include must name it by exactly the
            // configured string, e.g. std.xml does not match ./std.xml; otherwise the run stops
            // before any template is applied.
            Node firstInclude = changelog.getFirstInclude()
                    .orElseThrow(() -> new IllegalStateException("Standard migration file must be registered as first entry"));

            String firstFile = Optional.ofNullable(firstInclude.getAttributes())
                    .map(attrs -> attrs.getNamedItem("file"))
                    .map(Node::getNodeValue)
                    .orElse("");
            if (firstFile.equals(standardMigrationFile)) {
                return firstInclude;
            }
            throw new IllegalStateException("Standard migration file must be registered as first entry");
        }
        // Without a standard file, templates go after the root's first child, which may be text,
        // an include or a changeSet.
        return changelog.getFirstChild();
    }

    private Optional<Path> getStandardMigrationFilePath() {
        // Null or empty after trimming means no standard file; a name whose file is missing from
        // the folder fails at once.
        if (StringUtils.isEmpty(standardMigrationFile)) {
            return Optional.empty();
        }

        Path standardMigrationFilePath = versionedMigrationsFolder.resolve(standardMigrationFile);
        if (!standardMigrationFilePath.toFile().exists()) {
            throw new IllegalStateException(String.format("Standard migration file '%s' does not exist",
                    standardMigrationFilePath));
        }
        return Optional.of(standardMigrationFilePath);
    }

    private void updateNodes(Path templateSrcFile, Path templateTargetFile) {
        // Only changesets the comparator reports as new are appended at the end; existing ones in
        // the target are left untouched.
        List<Node> newNodes = new ChangelogDocumentComparator().getNewChangesets(templateSrcFile, templateTargetFile);
        if (!newNodes.isEmpty()) {
            try (ChangelogDocument document = new ChangelogDocument(templateTargetFile)) {
                document.appendLast(newNodes);
                document.save();
            } catch (IOException e) {
                throw new UncheckedIOException(String.format("Unable to update '%s' file", templateTargetFile), e);
            }
        }
    }

    private static void logTemplates(List<MigrationTemplateInfo> templates) {
        // Numbers start at 1 and follow the sorted order, which is also the order of application.
        if (logger.isInfoEnabled()) {
            logger.info("Found following migration templates:");
            for (int i = 0; i < templates.size(); i++) {
                logger.info("  {}. {}", i + 1, templates.get(i).getTemplateName());
            }
        }
    }
}

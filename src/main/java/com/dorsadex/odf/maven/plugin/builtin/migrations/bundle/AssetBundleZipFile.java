/*
 * Unpacks one asset bundle zip into a temporary folder and finds every jar under
 * artifactory-dependency/bcb in it. It renders each jar's migration templates with the bundle's
 * use case code and data model version and appends them to the versioned migrations changelog. It
 * then writes the folder back into the original zip. The constructor must run the extraction
 * before process, because topLevelZipContentFolder is the state that process, render and
 * compressAndOverrideArchive all read and modify. A bundle with no templates is left unchanged.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import static com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.AssetBundleStructureConstants.VERSIONED_MIGRATIONS_PATH;
import static com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataConstants.DATA_MODEL_VERSION;
import static com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataConstants.USE_CASE_CODE;

import com.dorsadex.odf.maven.plugin.utils.metadata.BundleMetadata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FilenameUtils;

public class AssetBundleZipFile {

    private final String useCaseCode;
    private final String dataModelVersion;
    private final ZipFile assetBundle;
    private final Path topLevelZipContentFolder;
    private final Path workingFolder;

    public AssetBundleZipFile(File assetBundleFile, Optional<String> useCaseCode,
                              Optional<String> useCaseVersion, Optional<String> dataModelVersion) {

        // A missing code becomes an empty string, so the metadata map built in render never holds
        // null, which Map.of would reject.
        this.useCaseCode = useCaseCode.orElse("");
        // falls back to the use case version when no data model version is given
        this.dataModelVersion = dataModelVersion.orElse(useCaseVersion.orElse(""));
        topLevelZipContentFolder = FileUtils.newTemporaryDirectory("zip-bundle-content-");
        // deleteOnExit removes entries in reverse order of registration, so registering the root
        // before its contents lets the contents go first and the directory be empty when its turn
        // comes.
        topLevelZipContentFolder.toFile().deleteOnExit();
        workingFolder = FileUtils.newTemporaryDirectory("zip-bundle-work-");
        workingFolder.toFile().deleteOnExit();

        try {
            // The ZipFile stays bound to the original archive file, which
            // compressAndOverrideArchive later rewrites in place.
            this.assetBundle = new ZipFile(assetBundleFile);
            assetBundle.extractAll(topLevelZipContentFolder.toString());
        } catch (ZipException e) {
            throw new IllegalArgumentException("Unable to unpack zip file", e);
        }
        // Registers every extracted file and folder for deletion at exit, after the root, so each
        // is deleted before the folders that hold it.
        try (var walk = Files.walk(topLevelZipContentFolder)) {
            walk.forEach(path -> path.toFile().deleteOnExit());
        } catch (IOException e) {
            throw new IllegalStateException("Unable to iterate unpacked files", e);
        }
    }

    public void process() {
        // If this folder is missing, Files.find throws an IOException, which surfaces below as an
        // IllegalStateException.
        var bcbFolder = topLevelZipContentFolder.resolve("artifactory-dependency").resolve("bcb");
        var versionedMigrationsFolder = topLevelZipContentFolder.resolve(VERSIONED_MIGRATIONS_PATH);

        try (var find = Files.find(bcbFolder, Integer.MAX_VALUE, FileUtils::isJar)) {
            // All templates are extracted and rendered into a list before the changelog is opened,
            // so a failing template leaves the changelog untouched; order follows the jar search
            // order, then the entry order inside each jar.
            var migrations = find.map(BcbZipFile::new)
                    .flatMap(file -> file.getMigrationTemplates().stream())
                    .map(this::render)
                    .collect(Collectors.toList());

            // With no templates the archive is not rewritten at all.
            if (!migrations.isEmpty()) {
                // The changelog is closed before compressAndOverrideArchive runs, so its closing
                // work is finished before the folder is zipped.
                try (MigrationChangelog migrationChangelog = new MigrationChangelog(versionedMigrationsFolder)) {
                    migrations.forEach(migrationChangelog::copyAndRegisterLast);
                }
                compressAndOverrideArchive();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to find files by path " + bcbFolder, e);
        }
    }

    /**
     * Renders the template with the bundle's code and version, its file name without extension
     * as unique key, and writes the result over the extracted template so the copy in the bundle
     * keeps the template's own file name.
     */
    private Path render(Path template) {
        var metadata = new BundleMetadata(Map.of(USE_CASE_CODE, useCaseCode, DATA_MODEL_VERSION, dataModelVersion));
        // Example: a template named V1__add_table.xml gets the key V1__add_table.
        var uniqueKey = FilenameUtils.removeExtension(template.getFileName().toString());
        try {
            return Files.move(new MigrationTemplate(metadata, template).apply(uniqueKey, Map.of()), template,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Wrapped in an unchecked exception because render runs inside a stream map, which
            // cannot throw IOException.
            throw new UncheckedIOException("Unable to render migration template " + template, e);
        }
    }

    public void compressAndOverrideArchive() {
        // Only top-level entries are listed; addFolder then adds each folder with its whole
        // subtree, so the archive keeps the same top-level layout as the extracted content.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(topLevelZipContentFolder)) {
            ZipParameters zipParameters = new ZipParameters();
            // Lets the extracted copies replace the archive's entries of the same name, so the
            // rendered migrations and the updated changelog overwrite their old versions.
            zipParameters.setOverrideExistingFilesInZip(true);
            for (Path path : files) {
                File file = path.toFile();
                if (file.isDirectory()) {
                    assetBundle.addFolder(file, zipParameters);
                } else {
                    assetBundle.addFile(file, zipParameters);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to compress temporary directory", e);
        }
    }
}

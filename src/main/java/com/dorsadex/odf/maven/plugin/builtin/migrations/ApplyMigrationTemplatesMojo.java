/*
 * Maven goal that gathers migration templates from the project's dependencies and applies them to
 * the bundle's versioned migrations folder. Dependency paths come from an Aether resolver when the
 * repository system, session and remote repositories are all injected, and from a no-op resolver
 * otherwise. Templates are read from each path, and only the first template for each unique key is
 * kept. If any templates remain, the meta-info file is parsed and a handler sorts and applies them
 * using the folder, the optional standard migrations file and the configured strategy.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations;

import com.dorsadex.odf.maven.plugin.BaseBundlePluginMojo;
import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.AssetBundleDependencies;
import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.AssetBundleStructureConstants;
import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.MigrationTemplateInfo;
import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.MigrationTemplateInfoReader;
import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.MigrationTemplateModificationStrategy;
import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.MigrationTemplatesHandler;
import com.dorsadex.odf.maven.plugin.builtin.migrations.dependencies.AetherDependencyResolver;
import com.dorsadex.odf.maven.plugin.builtin.migrations.dependencies.DependencyResolver;
import com.dorsadex.odf.maven.plugin.builtin.migrations.dependencies.NoOpDependencyResolver;
import com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataParser;
import com.dorsadex.odf.maven.plugin.utils.metadata.BundleMetadata;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.maven.model.FileSet;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.repository.RemoteRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mojo(name = "apply-migration-templates")
public class ApplyMigrationTemplatesMojo extends BaseBundlePluginMojo {
    private static final Logger logger = LoggerFactory.getLogger(ApplyMigrationTemplatesMojo.class);

    @Parameter(defaultValue = "src/main/resources/meta-info.json", required = true)
    protected File metaInfoFile;

    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    protected MavenProject mavenProject;

    @Parameter(defaultValue = "${repositorySystemSession}", readonly = true, required = true)
    private RepositorySystemSession repositorySession;

    @Parameter(defaultValue = "${project.remoteProjectRepositories}", readonly = true, required = true)
    private List<RemoteRepository> repositories;

    /**
     * Has no default, so it is null unless configured, and it is passed as is to the handler.
     */
    @Parameter(readonly = true)
    private String standardMigrationsFile;

    /**
     * Defaults to REPLACE_ALL and can be set with -DmodificationStrategy; Maven maps the string to
     * the enum constant by name.
     */
    @Parameter(property = "modificationStrategy", defaultValue = "REPLACE_ALL")
    private MigrationTemplateModificationStrategy modificationStrategy;

    @Component
    private RepositorySystem repositorySystem;

    private final BundleImportMetadataParser metadataParser = new BundleImportMetadataParser();

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        try {
            final List<Path> dependencies = new AssetBundleDependencies(mavenProject, getDependencyResolver()).getDependencies();
            // Dependencies are read in the order returned, so when two templates share a unique
            // key, only the one from the earlier dependency is kept.
            final List<MigrationTemplateInfo> migrationTemplates = dependencies.stream()
                    .map(MigrationTemplateInfoReader::new)
                    .flatMap(reader -> reader.read().stream())
                    .filter(distinctByKey(MigrationTemplateInfo::getUniqueKey))
                    .collect(Collectors.toList());
            // Returning here skips reading the meta-info file and locating the migrations folder,
            // so a project with no templates needs neither.
            if (migrationTemplates.isEmpty()) {
                logger.info("No migration templates found");
                return;
            }
            final BundleMetadata metadata = metadataParser.readMetaInfoFile(metaInfoFile);
            final MigrationTemplatesHandler handler = new MigrationTemplatesHandler(metadata, getVersionedMigrationsFolder(), standardMigrationsFile);
            handler.sortAndApply(migrationTemplates, modificationStrategy);

        } catch (Exception e) {
            // Every failure becomes a MojoFailureException with the original kept as the cause,
            // including the IllegalStateException from getVersionedMigrationsFolder and errors
            // from parsing the meta-info file.
            throw new MojoFailureException("Unable to apply migration templates", e);
        }
    }

    /**
     * A new resolver is built on each call, and the no-op resolver is used as soon as any one of
     * the three injected values is null.
     */
    private DependencyResolver getDependencyResolver() {
        return (repositorySystem != null && repositorySession != null && repositories != null) ?
                new AetherDependencyResolver(repositorySystem, repositorySession, repositories) :
                new NoOpDependencyResolver();
    }

    /**
     * Takes the first resource directory whose path contains MAIN_FOLDER and resolves
     * VERSIONED_MIGRATIONS_PATH against it. It fails when no resource directory matches or when
     * the resolved path is not an existing directory. Only the first match is checked, so a later
     * matching resource is never tried.
     */
    private Path getVersionedMigrationsFolder() {
        final Path migrationsFolder = mavenProject.getResources().stream()
                .map(FileSet::getDirectory)
                .filter(directory -> directory.contains(AssetBundleStructureConstants.MAIN_FOLDER))
                .map(Paths::get)
                .map(path -> path.resolve(AssetBundleStructureConstants.VERSIONED_MIGRATIONS_PATH))
                .findFirst().orElseThrow(() -> new IllegalStateException(String.format("Unable to find '%s'", AssetBundleStructureConstants.VERSIONED_MIGRATIONS_PATH)));
        if (migrationsFolder.toFile().isDirectory()) {
            return migrationsFolder;
        }
        throw new IllegalStateException(String.format("Required '%s' does not exist or not a directory", migrationsFolder));
    }

    /**
     * Returns a stateful filter that passes an element only the first time its key is seen:
     * putIfAbsent returns null for a new key and the stored TRUE after that. For keys a, b, a the
     * results are true, true, false. Each call creates its own map, and a null key throws
     * NullPointerException because ConcurrentHashMap rejects null keys.
     */
    static <T, K> Predicate<T> distinctByKey(Function<? super T, K> keyExtractor) {
        Map<K, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }
}

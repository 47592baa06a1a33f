/*
 * Maven goal that merges configuration from each dependency jar of the bundle into one bundle
 * configuration and saves it. It builds a resources holder around a shared key index and the
 * project. Dependency jars are resolved through Aether when the repository system, session and
 * remote repositories are all injected, and through a no-op resolver otherwise. Each jar's
 * configuration is added in order, and saving happens only after all have been added. Three
 * exception types are turned into MojoFailureException; any other runtime exception propagates
 * unchanged.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations;

import com.dorsadex.odf.maven.plugin.BaseBundlePluginMojo;
import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.AssetBundleDependencies;
import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.AssetBundleResources;
import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.BundleConfigurationKeyIndex;
import com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.DependencyJarFile;
import com.dorsadex.odf.maven.plugin.builtin.migrations.dependencies.AetherDependencyResolver;
import com.dorsadex.odf.maven.plugin.builtin.migrations.dependencies.DependencyResolver;
import com.dorsadex.odf.maven.plugin.builtin.migrations.dependencies.NoOpDependencyResolver;

import java.io.File;
import java.util.List;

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

@Mojo(name = "copy-builtin-resources")
public class ComponentResourcesPluginMojo extends BaseBundlePluginMojo {
    private static final Logger logger = LoggerFactory.getLogger(ComponentResourcesPluginMojo.class);


    @Parameter(defaultValue = "src/main/resources/meta-info.json", required = true)
    File metaInfoFile;

    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    MavenProject mavenProject;

    @Parameter(defaultValue = "${repositorySystemSession}", readonly = true, required = true)
    private RepositorySystemSession repositorySession;

    @Parameter(defaultValue = "${project.remoteProjectRepositories}", readonly = true, required = true)
    private List<RemoteRepository> repositories;

    @Component
    private RepositorySystem repositorySystem;

    /**
     * Created with the mojo and handed to AssetBundleResources in execute, where dependency
     * configurations are added against it.
     */
    private final BundleConfigurationKeyIndex configurationKeyIndex = new BundleConfigurationKeyIndex();

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        try {
            final AssetBundleResources assetBundleResources = new AssetBundleResources(configurationKeyIndex, mavenProject);
            final List<DependencyJarFile> dependencyJarFiles = new AssetBundleDependencies(mavenProject, getDependencyResolver()).getDependencyJarFiles();
            dependencyJarFiles.forEach(assetBundleResources::addConfigurationFromDependency);

            // Reached only when every dependency's configuration was added without an exception.
            assetBundleResources.saveBundleConfiguration();
        } catch (ComponentKeyDuplicationException e) {
            // Each case is logged separately because the MojoFailureException thrown next carries
            // only the summary message and no cause.
            e.getExceptionalCases().forEach(logger::error);
            throw new MojoFailureException(e.getMessage());
        } catch (ComponentGoalRuntimeException e) {
            throw new MojoFailureException("Unable to extend asset bundle module with components resources.", e);
        } catch (NoArtifactFoundRuntimeException e) {
            // No cause is attached, so the underlying resolution error does not appear in this
            // failure.
            throw new MojoFailureException("Unable to resolve dependencies of asset bundle. Try to build all project modules and install it to local repo(using 'mvn install' command");
        }
    }

    /**
     * A new resolver is built on each call, and the no-op resolver is used as soon as any one of
     * the three injected values is null.
     */
    public DependencyResolver getDependencyResolver() {
        return (repositorySystem != null && repositorySession != null && repositories != null) ?
                new AetherDependencyResolver(repositorySystem, repositorySession, repositories) :
                new NoOpDependencyResolver();
    }
}

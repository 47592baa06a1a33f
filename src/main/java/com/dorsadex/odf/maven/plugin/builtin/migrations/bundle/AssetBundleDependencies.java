/*
 * Turns each dependency declared in the Maven project into an artifact through the
 * DependencyResolver, then into that artifact's file path, either bare or paired with its group,
 * artifact and version coordinates. Each public method resolves the dependencies again on every
 * call, and nothing is cached between calls.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import com.dorsadex.odf.maven.plugin.builtin.migrations.dependencies.DependencyResolver;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.project.MavenProject;
import org.eclipse.aether.artifact.Artifact;

public class AssetBundleDependencies {

    private final MavenProject mavenProject;
    private final DependencyResolver dependencyResolver;

    public AssetBundleDependencies(MavenProject mavenProject, DependencyResolver dependencyResolver) {
        this.mavenProject = mavenProject;
        this.dependencyResolver = dependencyResolver;
    }

    /**
     * Results follow the order of mavenProject.getDependencies(). Building each DependencyJarFile
     * opens its jar and extracts any component configuration right away.
     */
    public List<DependencyJarFile> getDependencyJarFiles() {
        return mavenProject.getDependencies().stream()
                .map(dependencyResolver::resolveDependency)
                .map(artifact -> new DependencyJarFile(artifact.getFile().toPath(), createArtifactInfo(artifact)))
                .collect(Collectors.toList());
    }

    /**
     * Same resolution as getDependencyJarFiles, but no jar is opened or extracted.
     */
    public List<Path> getDependencies() {
        return mavenProject.getDependencies().stream()
                .map(dependencyResolver::resolveDependency)
                .map(artifact -> artifact.getFile().toPath())
                .collect(Collectors.toList());
    }

    private static ArtifactInfo createArtifactInfo(Artifact artifact) {
        return new ArtifactInfo(artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion());
    }

}

package com.dorsadex.odf.maven.plugin.builtin.migrations.dependencies;

import org.apache.maven.model.Dependency;
import org.eclipse.aether.artifact.Artifact;

/**
 * Turns a declared project dependency into an artifact whose file can be read.
 */
public interface DependencyResolver {

    /**
     * With NoOpDependencyResolver the returned file stays null unless the dependency has a
     * systemPath.
     */
    Artifact resolveDependency(Dependency dependency);
}

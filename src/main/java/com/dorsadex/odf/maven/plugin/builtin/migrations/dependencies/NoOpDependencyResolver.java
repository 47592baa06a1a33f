package com.dorsadex.odf.maven.plugin.builtin.migrations.dependencies;

import java.io.File;

import org.apache.maven.model.Dependency;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;

/**
 * Used when Maven injected no repository system: the declared coordinates become the artifact
 * without resolving, and only a dependency with a systemPath has a file.
 */
public class NoOpDependencyResolver implements DependencyResolver {

    @Override
    public Artifact resolveDependency(Dependency dependency) {
        final Artifact artifact = toArtifact(dependency);
        // setFile returns a new artifact instead of changing this one, so its result is what must
        // be returned.
        return dependency.getSystemPath() == null ? artifact : artifact.setFile(new File(dependency.getSystemPath()));
    }

    static Artifact toArtifact(Dependency dependency) {
        // Classifier, type and version are taken from the dependency exactly as declared.
        return new DefaultArtifact(dependency.getGroupId(), dependency.getArtifactId(), dependency.getClassifier(),
                dependency.getType(), dependency.getVersion());
    }
}

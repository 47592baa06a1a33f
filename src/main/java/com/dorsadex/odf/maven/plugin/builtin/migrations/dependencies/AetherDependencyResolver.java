/*
 * Resolves a declared dependency to an artifact with a local file by asking Maven's repository
 * system. It uses the session and the remote repository list fixed at construction. The
 * coordinates are first turned into an artifact by the same conversion the no-op resolver uses, so
 * both resolvers read the same dependency fields. A resolution failure is rethrown unchecked,
 * naming the coordinates.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.dependencies;

import com.dorsadex.odf.maven.plugin.builtin.migrations.NoArtifactFoundRuntimeException;

import java.util.List;

import org.apache.maven.model.Dependency;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResolutionException;

/**
 * Resolves dependencies through Maven's repository system, from the local repository or the
 * project's remote repositories.
 */
public class AetherDependencyResolver implements DependencyResolver {

    private final RepositorySystem repositorySystem;
    private final RepositorySystemSession repositorySession;
    private final List<RemoteRepository> repositories;

    public AetherDependencyResolver(RepositorySystem repositorySystem,
                                    RepositorySystemSession repositorySession,
                                    List<RemoteRepository> repositories) {
        this.repositorySystem = repositorySystem;
        this.repositorySession = repositorySession;
        this.repositories = repositories;
    }

    @Override
    public Artifact resolveDependency(Dependency dependency) {
        // Group, artifact id, classifier, type and version are copied from the dependency; any
        // system path is ignored on this path.
        final Artifact artifact = NoOpDependencyResolver.toArtifact(dependency);
        try {
            // The request context is left null. getArtifact returns the resolved artifact, which
            // carries the file, not the unresolved input.
            return repositorySystem.resolveArtifact(repositorySession, new ArtifactRequest(artifact, repositories, null))
                    .getArtifact();
        } catch (ArtifactResolutionException e) {
            // The checked exception becomes unchecked because the interface method declares no
            // throws clause; the original is kept as the cause.
            throw new NoArtifactFoundRuntimeException(String.format("Unable to resolve artifact '%s'", artifact), e);
        }
    }
}

/*
 * Unchecked exception that ComponentResourcesPluginMojo turns into a MojoFailureException without
 * keeping it as the cause.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations;

public class NoArtifactFoundRuntimeException extends RuntimeException {

    public NoArtifactFoundRuntimeException(String message, Exception e) {
        super(message, e);
    }
}

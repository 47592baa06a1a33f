/*
 * Unchecked exception that ComponentResourcesPluginMojo catches and rethrows as a
 * MojoFailureException, keeping it as the cause. Its constructors accept a message, an
 * IOException, or both.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations;

import java.io.IOException;

public class ComponentGoalRuntimeException extends RuntimeException {

    public ComponentGoalRuntimeException(String message) {
        super(message);
    }

    public ComponentGoalRuntimeException(IOException exception) {
        super(exception);
    }

    public ComponentGoalRuntimeException(String message, Exception exception) {
        super(message, exception);
    }
}

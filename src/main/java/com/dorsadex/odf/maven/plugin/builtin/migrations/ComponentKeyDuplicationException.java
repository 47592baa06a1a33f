/*
 * Unchecked exception carrying a summary message plus a list of individual cases;
 * ComponentResourcesPluginMojo logs each case as an error and then fails the build with the
 * message.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations;

import java.util.List;

public class ComponentKeyDuplicationException extends RuntimeException {
    private final List<String> exceptionalCases;

    public ComponentKeyDuplicationException(String message, List<String> exceptionalCases) {
        super(message);
        this.exceptionalCases = exceptionalCases;
    }

    public List<String> getExceptionalCases() {
        return exceptionalCases;
    }
}

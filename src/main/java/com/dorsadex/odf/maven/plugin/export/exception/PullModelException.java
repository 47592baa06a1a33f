/*
 * Unchecked exception carrying only a message, for failures while pulling a model.
 */
package com.dorsadex.odf.maven.plugin.export.exception;

public class PullModelException extends RuntimeException {

    public PullModelException(String message) {
        super(message);
    }

}

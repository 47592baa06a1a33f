/*
 * Unchecked exception that wraps a lower-level cause together with a message describing the
 * failure.
 */
package com.dorsadex.odf.maven.plugin.drop.datastore.exception;

public class UseCaseDeleteDataStoreException extends RuntimeException {

    public UseCaseDeleteDataStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}

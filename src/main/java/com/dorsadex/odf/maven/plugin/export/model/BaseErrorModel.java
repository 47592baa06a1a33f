package com.dorsadex.odf.maven.plugin.export.model;

/**
 * Error body the server sends with an unsuccessful answer.
 */
public class BaseErrorModel {

    /**
     * There is no setter, so only reflective deserialization fills this; it stays null when the
     * body has no message.
     */
    private String message;

    public String getMessage() {
        return message;
    }
}

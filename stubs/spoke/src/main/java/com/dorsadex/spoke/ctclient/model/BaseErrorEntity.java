/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke.ctclient.model;

/**
 * Error body sent by Control Tower, for example {"code":"DS_IN_USE","message":"..."}. Filled by
 * Gson; a numeric code is read as its text.
 */
public class BaseErrorEntity {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "BaseErrorEntity{code='" + code + "', message='" + message + "'}";
    }
}

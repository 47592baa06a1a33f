/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke.ctclient;

/**
 * Thrown for every answer outside 2xx, and with code 0 when the call itself failed (I/O error).
 */
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;
    private final String responseBody;

    public ApiException(final String message, final int code, final String responseBody) {
        this(message, code, responseBody, null);
    }

    public ApiException(final String message, final int code, final String responseBody, final Throwable cause) {
        super(message, cause);
        this.code = code;
        this.responseBody = responseBody;
    }

    /**
     * The HTTP status code, or 0 when no answer was received.
     */
    public int getCode() {
        return code;
    }

    /**
     * The body as the server sent it; null when no answer was received.
     */
    public String getResponseBody() {
        return responseBody;
    }
}

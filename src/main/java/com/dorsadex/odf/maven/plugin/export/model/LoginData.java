package com.dorsadex.odf.maven.plugin.export.model;

/**
 * Answer of the login request; the CSRF header name and token must be sent with every later
 * request.
 */
public class LoginData {

    /**
     * A primitive, so it reads false when the answer leaves the field out.
     */
    private boolean success;
    private String csrfHeaderName;
    private String csrfToken;

    public boolean isSuccess() {
        return success;
    }

    public String getCsrfHeaderName() {
        return csrfHeaderName;
    }

    public String getCsrfToken() {
        return csrfToken;
    }
}

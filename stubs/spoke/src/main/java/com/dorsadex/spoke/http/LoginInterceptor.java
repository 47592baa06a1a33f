/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke.http;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs in to Control Tower before the first request and adds the CSRF header it got back to every
 * request. The session cookie is kept by the cookie jar shared with loginClient, which must not
 * hold this interceptor.
 *
 * <p>A refused login (success false, an error status or a body that is not the expected JSON) is
 * only logged: requests go on without session and CSRF header, and the server answers them with
 * 403. An I/O failure during login fails the request, and the login is tried again on the next
 * one.
 */
final class LoginInterceptor implements Interceptor {
    private static final Logger logger = LoggerFactory.getLogger(LoginInterceptor.class);
    private static final Gson gson = new Gson();

    private final OkHttpClient loginClient;
    private final HttpUrl loginUrl;
    private final String username;
    private final String password;

    private boolean loginDone;
    private String csrfHeaderName;
    private String csrfToken;

    LoginInterceptor(final OkHttpClient loginClient, final HttpUrl loginUrl,
                     final String username, final String password) {
        this.loginClient = loginClient;
        this.loginUrl = loginUrl;
        this.username = StringUtils.defaultString(username);
        this.password = StringUtils.defaultString(password);
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        final Request.Builder request = chain.request().newBuilder();
        synchronized (this) {
            if (!loginDone) {
                logIn();
                loginDone = true;
            }
            if (StringUtils.isNoneBlank(csrfHeaderName, csrfToken)) {
                request.header(csrfHeaderName, csrfToken);
            }
        }
        return chain.proceed(request.build());
    }

    private void logIn() throws IOException {
        final Request request = new Request.Builder()
                .url(loginUrl)
                .post(new FormBody.Builder()
                        .add("j_username", username)
                        .add("j_password", password)
                        .build())
                .build();
        try (Response response = loginClient.newCall(request).execute()) {
            final ResponseBody body = response.body();
            final String content = body == null ? "" : body.string();
            final LoginAnswer answer = parse(content);
            if (!response.isSuccessful() || answer == null || !Boolean.TRUE.equals(answer.success)) {
                logger.warn("Control Tower refused the login of user '{}' (HTTP {}); requests go on without a session",
                        username, response.code());
                return;
            }
            csrfHeaderName = answer.csrfHeaderName;
            csrfToken = answer.csrfToken;
            logger.debug("Logged in to Control Tower as '{}'", username);
        }
    }

    private static LoginAnswer parse(final String content) {
        try {
            return gson.fromJson(content, LoginAnswer.class);
        } catch (JsonParseException e) {
            logger.debug("Login answer is not the expected JSON: {}", content, e);
            return null;
        }
    }

    /**
     * Body of the login answer: {"success":true,"csrfHeaderName":"X-CSRF-TOKEN","csrfToken":"..."}.
     */
    private static final class LoginAnswer {
        private Boolean success;
        private String csrfHeaderName;
        private String csrfToken;
    }
}

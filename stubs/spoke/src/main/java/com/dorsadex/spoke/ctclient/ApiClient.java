/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke.ctclient;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the API base path and the HTTP client. Every call uses the client set at the time of the
 * call, so a client replaced with {@link #setHttpClient(OkHttpClient)} applies to all later calls.
 */
public class ApiClient {
    private static final Gson gson = new Gson();

    private final String basePath;
    private final HttpUrl baseUrl;
    private OkHttpClient httpClient;

    /**
     * Throws IllegalArgumentException when the base path is not an http or https URL.
     */
    public ApiClient(final OkHttpClient httpClient, final String basePath) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.basePath = StringUtils.stripEnd(basePath, "/");
        this.baseUrl = HttpUrl.get(this.basePath);
    }

    public String getBasePath() {
        return basePath;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public ApiClient setHttpClient(final OkHttpClient httpClient) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        return this;
    }

    /**
     * A URL builder starting at the base path; add path segments (they are encoded) and query
     * parameters to it.
     */
    public HttpUrl.Builder newUrlBuilder() {
        return baseUrl.newBuilder();
    }

    /**
     * Sends the request and reads the JSON answer into returnType; returns null for Void.class or
     * an empty body.
     */
    public <T> T execute(final Request request, final Class<T> returnType) throws ApiException {
        final String call = request.method() + " " + request.url();
        try (Response response = httpClient.newCall(request).execute()) {
            final ResponseBody body = response.body();
            final String content = body == null ? null : body.string();
            if (!response.isSuccessful()) {
                throw new ApiException(
                        String.format("%s answered HTTP %d %s", call, response.code(), response.message()),
                        response.code(), content);
            }
            if (returnType == Void.class || StringUtils.isBlank(content)) {
                return null;
            }
            try {
                return gson.fromJson(content, returnType);
            } catch (JsonParseException e) {
                throw new ApiException(String.format("%s answered HTTP %d with a body that is not a valid %s",
                        call, response.code(), returnType.getSimpleName()), response.code(), content, e);
            }
        } catch (IOException e) {
            throw new ApiException(call + " failed: " + e.getMessage(), 0, null, e);
        }
    }
}

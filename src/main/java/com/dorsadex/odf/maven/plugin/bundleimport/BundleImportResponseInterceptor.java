/*
 * OkHttp interceptor that records the status code and body text of every reply to a request whose
 * URL contains /bundle-import. It keeps them in arrival order, so getLatest returns the most
 * recent.
 */
package com.dorsadex.odf.maven.plugin.bundleimport;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

class BundleImportResponseInterceptor implements Interceptor {
    private final LinkedList<ResponseInfo> responses = new LinkedList<>();

    @Override
    public Response intercept(final Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        ResponseBody body = response.body();

        if (body == null || isNotBundleImportRequest(request)) {
            return response;
        }

        // Reading the body consumes its stream, so the response is rebuilt below with a new body
        // of the same text and content type; otherwise the API client could not read it again.
        String content = body.string();
        responses.add(new ResponseInfo(response.code(), content));
        return response.newBuilder().body(ResponseBody.create(body.contentType(), content)).build();
    }

    private boolean isNotBundleImportRequest(Request request) {
        return !request.url().toString().contains("/bundle-import");
    }

    Optional<ResponseInfo> getLatest() {
        return responses.isEmpty() ? Optional.empty() : Optional.ofNullable(responses.getLast());
    }


    static final class ResponseInfo {
        final int statusCode;
        final String content;

        ResponseInfo(int statusCode, String content) {
            this.statusCode = statusCode;
            this.content = content;
        }
    }
}

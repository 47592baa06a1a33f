/*
 * Records responses from bundle-import calls as an OkHttp interceptor. For each response whose
 * request URL contains "/bundle-import", it reads the body into a string and stores it with the
 * status code. It then returns a copy of the response carrying the same content, so callers
 * further along can still read the body. Other requests and responses without a body pass through
 * unchanged. getLatest returns the most recent record.
 */
package com.dorsadex.odf.maven.plugin;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

class BundleImportResponseInterceptor implements Interceptor {
    private final LinkedList<ResponseInfo> responses = new LinkedList<>();

    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        ResponseBody body = response.body();
        if (body == null || isNotBundleImportRequest(request)) {
            return response;
        }

        // the body can be read only once, so it is re-created for the caller
        String content = body.string();
        responses.add(new ResponseInfo(response.code(), content));

        return response.newBuilder()
                .body(ResponseBody.create(body.contentType(), content))
                .build();
    }

    private boolean isNotBundleImportRequest(Request request) {
        // This is a plain substring test on the full URL, so a match anywhere in the path or query
        // counts.
        return !request.url().toString().contains("/bundle-import");
    }

    Optional<ResponseInfo> getLatest() {
        // It returns empty until a bundle-import response has been recorded.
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

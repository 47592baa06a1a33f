/*
 * Checks HTTP responses and raises PullModelException for any status other than 200. The exception
 * message is built from the status code and the best text available from the body. validate takes
 * both the check and the exception lazily, so the body is read only when the check fails.
 */
package com.dorsadex.odf.maven.plugin.utils;

import com.dorsadex.odf.maven.plugin.export.exception.PullModelException;
import com.dorsadex.odf.maven.plugin.export.model.BaseErrorModel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationUtil {

    private static final Logger logger = LoggerFactory.getLogger(ValidationUtil.class);

    private ValidationUtil() {
    }

    public static <X extends Throwable> void validate(
            Supplier<Boolean> validator,
            Supplier<? extends X> exceptionSupplier
    ) throws X {
        if (!validator.get()) {
            throw exceptionSupplier.get();
        }
    }

    public static void validateResponseStatus(HttpResponse httpResponse, String errorMessage) {
        validate(
                () -> isSuccessfulResponse(httpResponse),
                () -> new PullModelException(getErrorMessageWithCode(httpResponse, errorMessage))
        );
    }

    /**
     * Exactly 200 passes; other 2xx codes such as 201 or 204 count as failures.
     */
    private static boolean isSuccessfulResponse(final HttpResponse httpResponse) {
        return httpResponse
                .getStatusLine()
                .getStatusCode() == 200;
    }

    /**
     * errorMessage is a format string that expects the status code first and then the server
     * message. If reading the body fails, the reason phrase stands in for the server message.
     */
    private static String getErrorMessageWithCode(HttpResponse httpResponse, String errorMessage) {
        // For example, format "Pull failed (%d): %s" with status 404 and body message "missing"
        // gives "Pull failed (404): missing".
        final int responseCode = httpResponse
                .getStatusLine()
                .getStatusCode();
        try {
            final String message = obtainMessage(httpResponse);
            return String.format(errorMessage, responseCode, message);
        } catch (IOException | RuntimeException e) {
            logger.debug("Could not read response", e);
            return String.format(errorMessage, responseCode, httpResponse.getStatusLine().getReasonPhrase());
        }
    }

    private static String obtainMessage(HttpResponse httpResponse) throws IOException {
        // With no entity, the reason phrase is used, e.g. Not Found.
        if (httpResponse.getEntity() == null) {
            return httpResponse.getStatusLine().getReasonPhrase();
        }

        // The body is read once and reused for both the parse attempt and the fallback.
        final String responseString = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);

        try {
            // A non-blank message field from the error model wins. A blank one, or any parse
            // failure, falls back to the raw body text.
            final BaseErrorModel model = JsonUtils.toModel(responseString, BaseErrorModel.class);
            return StringUtils.defaultIfBlank(model.getMessage(), responseString);
        } catch (Exception e) {
            logger.debug("Could not parse response", e);
            return responseString;
        }
    }
}

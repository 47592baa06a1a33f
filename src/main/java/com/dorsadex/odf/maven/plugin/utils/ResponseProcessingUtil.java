/*
 * Builds Apache HttpClient response handlers that first reject any non-200 response through
 * ValidationUtil. The body then becomes either a JSON-mapped model or a zip file on disk.
 */
package com.dorsadex.odf.maven.plugin.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public class ResponseProcessingUtil {

    private ResponseProcessingUtil() {
        // Throwing also blocks creation through reflection.
        throw new UnsupportedOperationException("Could not create utility class");
    }

    /**
     * Process response from http client.
     */
    public static <T> ResponseHandler<T> processResponse(String validationMessage, Class<T> clazz) {
        return response -> {
            ValidationUtil.validateResponseStatus(response, validationMessage);
            // The body is read only after the status check passes.
            String responseString = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return JsonUtils.toModel(responseString, clazz);
        };
    }

    /**
     * Process download response from http client.
     */
    public static ResponseHandler<File> processDownloadResponse(Path downloadFolder, String validationMessage, String exportUuid) {
        return response -> {
            ValidationUtil.validateResponseStatus(response, validationMessage);
            // The archive is named after the export id, e.g. abc.zip inside the download folder
            // for id abc. An existing file of that name is overwritten.
            File bundleArchive = new File(downloadFolder + File.separator + exportUuid + ".zip");
            FileUtils.copyInputStreamToFile(response.getEntity().getContent(), bundleArchive);
            return bundleArchive;
        };
    }
}

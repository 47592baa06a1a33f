/*
 * Uploads a bundle file to a server's import endpoint as a multipart form POST with a Basic
 * authorization header, and turns the JSON reply into a BundleImportResponse. importBundle builds
 * the request, taking the endpoint from the configured server URL and the header from the server
 * credentials. It then passes the raw body and status to toBundleImportResponse, which parses the
 * body with the shared Gson and attaches a pretty-printed copy and the HTTP status code.
 * Conversion failures are logged together with the raw body and rethrown as IOException.
 */
package com.dorsadex.odf.maven.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.dorsadex.odf.maven.plugin.model.BundleImportResponse;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.settings.Server;

final class BundleImportClient {

    /**
     * Pretty printing is what lets toPrettyJson reformat the reply; the same instance also
     * deserializes responses.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    static final String BUNDLE_IMPORT_API_PATH = "api/v2/dorsadex/bundle/import";

    private final Server serverConfig;

    private final String serverUrl;

    private final HttpClient httpClient;

    private final Log logger;

    BundleImportClient(Server serverConfig, String serverUrl, Log logger) {
        this.serverConfig = serverConfig;
        this.serverUrl = serverUrl;
        this.logger = logger;
        // One client is built per instance and reused for every import it sends.
        this.httpClient = HttpClientBuilder.create().build();
    }

    BundleImportResponse importBundle(File bundleFile) throws IOException {
        HttpEntity httpEntity = MultipartEntityBuilder.create()
                .addTextBody("conflictResolution", "REPLACE")
                .addPart("bundleFile", new FileBody(bundleFile, ContentType.APPLICATION_OCTET_STREAM))
                .setContentType(ContentType.MULTIPART_FORM_DATA)
                .build();

        HttpPost request = new HttpPost(getImportEndpoint());
        request.setHeader("Accept", "application/json");
        request.setHeader("Authorization", getAuthHeader());
        request.setEntity(httpEntity);

        HttpResponse httpResponse = httpClient.execute(request);
        // The whole body is read into a string first, so it can still be logged intact if
        // conversion fails.
        String responseString = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);

        return toBundleImportResponse(httpResponse, responseString);
    }

    private BundleImportResponse toBundleImportResponse(HttpResponse httpResponse, String responseString) throws IOException {
        try {
            // An empty body makes Gson return null, so the setter below throws and is reported
            // through the same catch as malformed JSON.
            BundleImportResponse response = toResponseObj(responseString);
            response.setResponseString(toPrettyJson(responseString));
            response.setHttpStatusCode(httpResponse.getStatusLine().getStatusCode());
            return response;
        } catch (Exception e) {
            logger.error(e);
            logger.error(String.format("Server response:%n%s", responseString));
            throw new IOException("Unable to convert server response to Java object", e);
        }
    }

    private URI getImportEndpoint() throws IOException {
        String url = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        try {
            return new URI(url).resolve(BUNDLE_IMPORT_API_PATH);
        } catch (URISyntaxException e) {
            throw new IOException("Server URL is invalid", e);
        }
    }

    private String getAuthHeader() {
        String credentials = String.format("%s:%s", serverConfig.getUsername(), serverConfig.getPassword());
        // Encodes username:password in Base64; getBytes uses the platform default charset, and a
        // null username or password becomes the text null.
        return "Basic " + new String(Base64.encodeBase64(credentials.getBytes()));
    }

    private static String toPrettyJson(String responseString) {
        try {
            JsonElement element = new JsonParser().parse(responseString);
            return GSON.toJson(element);
        } catch (JsonSyntaxException ignored) {
            // A body that is not valid JSON is kept as it is rather than causing a failure.
            return responseString;
        }
    }

    private static BundleImportResponse toResponseObj(String responseString) throws IOException {
        try {
            return GSON.fromJson(responseString, BundleImportResponse.class);
        } catch (JsonSyntaxException e) {
            throw new IOException("Unable to convert json to java object", e);
        }
    }
}

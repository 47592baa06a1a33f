/*
 * HTTP client for the server's bundle-export API: it logs in, starts the export of a trained
 * model, polls the export status until it leaves RUNNING, and downloads the resulting package.
 * Calls must follow that order, since login returns the CSRF header name and token that every
 * later request sends, and startModelExport returns the uuid used by the status and download
 * calls. Responses are turned into typed objects, or into a downloaded file, by handlers from
 * ResponseProcessingUtil, which also receive the error-message templates.
 */
package com.dorsadex.odf.maven.plugin.export;

import com.dorsadex.odf.maven.plugin.export.model.BundleExportResponse;
import com.dorsadex.odf.maven.plugin.export.model.BundleExportStatusResponse;
import com.dorsadex.odf.maven.plugin.export.model.LoginData;
import com.dorsadex.odf.maven.plugin.export.model.enums.BundleExportStatus;
import com.dorsadex.odf.maven.plugin.utils.ResponseProcessingUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.awaitility.Awaitility;

public class ModelExportClient {

    private static final String LOGIN_API_PATH = "/dorsadex/api/dologin";
    private static final String MODEL_EXPORT_API_PATH = "/dorsadex/api/v1/bundle-export/trained-model/";
    private static final String STATUS_CHECK_API_PATH = "/dorsadex/api/v1/bundle-export/";
    private static final String DOWNLOAD_API_PATH = "/dorsadex/api/v1/bundle-export/download/";

    private final URI serverUrl;
    private final HttpClient httpClient;

    public ModelExportClient(URI serverUrl, HttpClient httpClient) {
        this.serverUrl = serverUrl;
        this.httpClient = httpClient;
    }

    /**
     * Posts the credentials as a URL-encoded form and maps the reply to LoginData; whether the
     * login succeeded is read from that object by the caller rather than here.
     */
    public LoginData login(String username, String password) throws IOException {
        HttpPost loginRequest = new HttpPost(getEndpoint(LOGIN_API_PATH));
        loginRequest.setEntity(getAuth(username, password));
        return httpClient.execute(loginRequest, ResponseProcessingUtil.processResponse("Server responded with HTTP status %d on login request with error: '%s'",
                LoginData.class));
    }

    public BundleExportResponse startModelExport(String modelName, LoginData loginData) throws IOException {
        HttpPost httpExportRequest = new HttpPost(getEndpoint(MODEL_EXPORT_API_PATH));
        httpExportRequest.setHeader(loginData.getCsrfHeaderName(), loginData.getCsrfToken());
        httpExportRequest.setEntity(getEntityFromModelName(modelName));
        return httpClient.execute(httpExportRequest, ResponseProcessingUtil.processResponse("Server responded with HTTP status %d on model export request with error: '%s'",
                BundleExportResponse.class));
    }

    /**
     * Reuses one GET request for every poll, checking every 15 seconds until the status is not
     * RUNNING or maxWaitTime runs out; a 10-minute limit allows about 40 polls, and on timeout
     * Awaitility throws its timeout exception instead of returning. Once the condition holds, one
     * more request fetches the status that is returned, so FAILED comes back too and must be
     * checked by the caller.
     */
    public BundleExportStatusResponse waitForModelExport(String exportUuid, LoginData loginData, Duration maxWaitTime) throws IOException {
        HttpGet httpStatusCheckRequest = new HttpGet(getEndpointWithUuid(STATUS_CHECK_API_PATH, exportUuid));
        httpStatusCheckRequest.addHeader(loginData.getCsrfHeaderName(), loginData.getCsrfToken());

        Awaitility.await()
                .atMost(maxWaitTime)
                .pollInterval(15, TimeUnit.SECONDS)
                .until(() -> isExportFinished(httpStatusCheckRequest));

        return getExportStatus(httpStatusCheckRequest);
    }

    /**
     * The response handler is given the target folder and export uuid and produces the returned
     * File.
     */
    public File downloadPackage(Path downloadFolder, String exportUuid, LoginData loginData) throws IOException {
        HttpGet httpDownloadRequest = new HttpGet(getEndpointWithUuid(DOWNLOAD_API_PATH, exportUuid));
        httpDownloadRequest.addHeader(loginData.getCsrfHeaderName(), loginData.getCsrfToken());

        return httpClient.execute(
                httpDownloadRequest,
                ResponseProcessingUtil.processDownloadResponse(downloadFolder, "Server responded with HTTP status %d on package download request with error: '%s'", exportUuid)
        );
    }

    private URI getEndpoint(String path) {
        return serverUrl.resolve(path);
    }

    private URI getEndpointWithUuid(String path, String exportUuid) {
        // The path constants end with "/", so resolving the uuid appends it, e.g.
        // "/dorsadex/api/v1/bundle-export/" plus "abc" gives ".../bundle-export/abc". Without
        // the trailing slash the last segment would be replaced.
        return serverUrl.resolve(path).resolve(exportUuid);
    }

    /**
     * Form fields j_username and j_password carry the credentials in the login request body.
     */
    private UrlEncodedFormEntity getAuth(String username, String password) throws UnsupportedEncodingException {
        List<NameValuePair> urlParameters = new ArrayList<>();
        urlParameters.add(new BasicNameValuePair("j_username", username));
        urlParameters.add(new BasicNameValuePair("j_password", password));

        return new UrlEncodedFormEntity(urlParameters);
    }

    private UrlEncodedFormEntity getEntityFromModelName(String modelName) throws UnsupportedEncodingException {
        return new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("modelName", modelName)));
    }

    /**
     * Any status other than RUNNING, including FAILED, ends the wait.
     */
    private boolean isExportFinished(HttpGet httpStatusCheckRequest) throws IOException {
        BundleExportStatusResponse bundleExportStatusResponse = getExportStatus(httpStatusCheckRequest);
        return bundleExportStatusResponse.getStatus() != BundleExportStatus.RUNNING;
    }

    private BundleExportStatusResponse getExportStatus(HttpGet httpStatusCheckRequest) throws IOException {
        return httpClient.execute(httpStatusCheckRequest, ResponseProcessingUtil.processResponse("Server responded with HTTP status %d on model export status check request with error: '%s'",
                BundleExportStatusResponse.class));
    }

}

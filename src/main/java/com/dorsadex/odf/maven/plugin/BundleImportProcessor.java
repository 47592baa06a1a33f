/*
 * Builds an authenticated API client for the server and runs a bundle import that is polled until
 * it finishes or the wait limit passes. The constructor wires a response interceptor into the
 * client's HTTP stack. That interceptor is exposed so the caller can read the last import response
 * whether importBundle returns or throws. After an import, an edit link is logged for each
 * imported business process that has a UUID.
 */
package com.dorsadex.odf.maven.plugin;

import com.dorsadex.spoke.Await;
import com.dorsadex.spoke.bundle.BundleImport;
import com.dorsadex.spoke.bundle.BundleImportResult;
import com.dorsadex.spoke.bundle.ImportedBusinessProcess;
import com.dorsadex.spoke.ctclient.ApiClient;
import com.dorsadex.spoke.ctclient.api.BundleImportApi;
import com.dorsadex.spoke.http.ApiBuilder;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.Optional;

import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.maven.settings.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BundleImportProcessor {
    private static final Logger logger = LoggerFactory.getLogger(BundleImportProcessor.class);

    static final String API_ROOT_PATH = "/dorsadex/api";
    static final String AUTH_PATH = "/dorsadex/api/dologin";
    static final String BUSINESS_PROCESS_EDIT_PATH = "/dorsadex/secure/business-process/edit/%s";

    private final URI serverUrl;
    private final BundleImportResponseInterceptor responseInterceptor;
    private final ApiClient apiClient;

    /**
     * The interceptor must be assigned before createApiClient runs, because that method adds the
     * field to the HTTP client and would otherwise add null.
     */
    BundleImportProcessor(Server config, URI serverUrl) {
        this.serverUrl = serverUrl;
        this.responseInterceptor = new BundleImportResponseInterceptor();
        this.apiClient = createApiClient(config, serverUrl);
    }

    private ApiClient createApiClient(Server config, URI serverUrl) {
        final String apiRoot = serverUrl.resolve(API_ROOT_PATH).toString();
        final String authEndpoint = serverUrl.resolve(AUTH_PATH).toString();

        // Logins go to the auth endpoint with the decrypted username and password, and OkHttp
        // BASIC request logging is sent to this class's info log.
        final ApiClient client = new ApiBuilder()
                .apiRoot(apiRoot)
                .authentication(authEndpoint, config.getUsername(), config.getPassword())
                .logging(HttpLoggingInterceptor.Level.BASIC, logger::info)
                .build()
                .getApiClient();

        // newBuilder copies the built client's configuration, including the auth and logging
        // interceptors, and adds the response interceptor on top. The rebuilt client replaces the
        // original in the ApiClient.
        return client.setHttpClient(
                client.getHttpClient()
                        .newBuilder()
                        .addInterceptor(responseInterceptor)
                        .build()
        );
    }

    BundleImportResponseInterceptor getResponseInterceptor() {
        return responseInterceptor;
    }

    BundleImportResult importBundle(File bundleFile, Duration maxWaitTime) {
        final BundleImport bundleImport = new BundleImport(new BundleImportApi(apiClient));
        // Status is checked once per second for at most maxWaitTime; for example, a two-minute
        // limit allows about 120 checks.
        final Await await = Await.atMost(maxWaitTime).checkingEvery(Duration.ofSeconds(1));

        final BundleImportResult importResult = bundleImport.execute(bundleFile, await);

        // Processes without a UUID are skipped; a UUID "abc" is logged as the server URL resolved
        // against "/dorsadex/secure/business-process/edit/abc".
        importResult.getImportedBusinessProcesses().stream()
                .map(ImportedBusinessProcess::getBpUuid)
                .filter(Optional::isPresent)
                .map(bpUuid -> serverUrl.resolve(String.format(BUSINESS_PROCESS_EDIT_PATH, bpUuid.get())))
                .forEach(bpUrl -> logger.info("Business process created successfully: {}", bpUrl));

        return importResult;
    }
}

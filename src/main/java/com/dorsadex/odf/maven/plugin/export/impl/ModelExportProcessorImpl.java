/*
 * Runs the full pull of a trained model: log in, start the export, wait for it, download the
 * package and extract it. Each server response is validated before the next step, and a failed
 * check throws PullModelException, so later steps never run on a bad login or a failed export. The
 * login data and the export uuid obtained early are passed to every later client call.
 */
package com.dorsadex.odf.maven.plugin.export.impl;

import com.dorsadex.odf.maven.plugin.export.BundlePackageExtractor;
import com.dorsadex.odf.maven.plugin.export.ModelExportClient;
import com.dorsadex.odf.maven.plugin.export.ModelExportProcessor;
import com.dorsadex.odf.maven.plugin.export.exception.PullModelException;
import com.dorsadex.odf.maven.plugin.export.model.BundleExportResponse;
import com.dorsadex.odf.maven.plugin.export.model.BundleExportStatusResponse;
import com.dorsadex.odf.maven.plugin.export.model.LoginData;
import com.dorsadex.odf.maven.plugin.export.model.enums.BundleExportResponseStatus;
import com.dorsadex.odf.maven.plugin.export.model.enums.BundleExportStatus;
import com.dorsadex.odf.maven.plugin.utils.ValidationUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.maven.settings.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelExportProcessorImpl implements ModelExportProcessor {

    private static final Logger logger = LoggerFactory.getLogger(ModelExportProcessorImpl.class);

    private ModelExportClient modelExportClient;
    private BundlePackageExtractor bundlePackageExtractor;
    private Server serverConfig;

    /**
     * Builds its own default Apache HttpClient, so each processor sends its requests through a
     * separate client.
     */
    public ModelExportProcessorImpl(Server serverConfig, URI serverUrl) {
        this.serverConfig = serverConfig;
        this.modelExportClient = new ModelExportClient(serverUrl, HttpClientBuilder.create().build());
        this.bundlePackageExtractor = new BundlePackageExtractor();
    }

    @Override
    public void exportModel(String modelName, Path downloadFolder, Path bundleResourcesPath, Duration maxWaitTime) throws IOException {
        LoginData login = modelExportClient.login(serverConfig.getUsername(), serverConfig.getPassword());
        validateLoginResponse(login);
        logger.info("Login successful");

        BundleExportResponse bundleExportResponse = modelExportClient.startModelExport(modelName, login);
        // The response is logged before validation, which is what the "Check errors above" failure
        // messages point back to.
        logger.info(bundleExportResponse.toString());
        validateExportResponse(bundleExportResponse);
        logger.info("Started pulling of model '{}'", modelName);

        // The uuid returned by the start call identifies the export for both status polling and
        // download.
        BundleExportStatusResponse exportStatusResponse = modelExportClient.waitForModelExport(bundleExportResponse.getUuid(), login, maxWaitTime);
        validateExportStatusResponse(exportStatusResponse);
        logger.info("Finished pulling of model '{}'", modelName);

        logger.info("Downloading model to '{}'", downloadFolder);
        // Download happens only after the status check rejected FAILED, since waitForModelExport
        // also returns for a failed export.
        File exportedPackage = modelExportClient.downloadPackage(downloadFolder, bundleExportResponse.getUuid(), login);
        logger.info("Model successfully downloaded: {}", exportedPackage.getAbsolutePath());

        bundlePackageExtractor.extract(bundleResourcesPath, exportedPackage);
        logger.info("Model successfully extracted into: {}", bundleResourcesPath);
    }

    /**
     * Checks run in order, so a rejected login is reported before a missing CSRF token or header
     * name; both of those are needed for every later request.
     */
    private void validateLoginResponse(LoginData loginData) {
        ValidationUtil.validate(
                loginData::isSuccess,
                () -> new PullModelException("Login failed. Check your credentials")
        );

        ValidationUtil.validate(
                () -> StringUtils.isNotEmpty(loginData.getCsrfToken()),
                () -> new PullModelException("CSRF token is missing")
        );

        ValidationUtil.validate(
                () -> StringUtils.isNotEmpty(loginData.getCsrfHeaderName()),
                () -> new PullModelException("CSRF header is missing")
        );
    }

    /**
     * Fails when the response lists any errors or its status is FAILED; either one alone is
     * enough.
     */
    private void validateExportResponse(BundleExportResponse exportResponse) {
        ValidationUtil.validate(
                () -> exportResponse.getErrors().isEmpty(),
                () -> new PullModelException("Model pull failed. Check errors above")
        );

        ValidationUtil.validate(
                () -> exportResponse.getStatus() != BundleExportResponseStatus.FAILED,
                () -> new PullModelException("Model pull failed. Check errors and warnings above")
        );
    }

    /**
     * The server's error message is embedded in the exception text, giving "Model pull failed: "
     * followed by that message.
     */
    private void validateExportStatusResponse(BundleExportStatusResponse exportStatusResponse) {
        ValidationUtil.validate(
                () -> exportStatusResponse.getStatus() != BundleExportStatus.FAILED,
                () -> new PullModelException(String.format("Model pull failed: %s", exportStatusResponse.getErrorMessage()))
        );
    }

}

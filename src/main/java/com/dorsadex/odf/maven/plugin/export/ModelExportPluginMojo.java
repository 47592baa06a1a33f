/*
 * Maven goal that checks its configuration, reads the server settings through the base mojo, and
 * delegates the whole pull of a trained model to a ModelExportProcessor. Validation runs first, so
 * invalid settings stop the goal before any network call. Failures from the processor are logged
 * and rethrown as MojoExecutionException so Maven reports the goal as failed.
 */
package com.dorsadex.odf.maven.plugin.export;

import com.dorsadex.odf.maven.plugin.BaseBundlePluginMojo;
import com.dorsadex.odf.maven.plugin.export.exception.PullModelException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.settings.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This goal pulls a trained model from server and saves under src/main/resources/.
 */
@Mojo(name = "pull-model", defaultPhase = LifecyclePhase.NONE, requiresOnline = true)
public class ModelExportPluginMojo extends BaseBundlePluginMojo {

    private static final Logger logger = LoggerFactory.getLogger(ModelExportPluginMojo.class);

    /**
     * Directory into which the downloaded package is unpacked.
     */
    @Parameter(alias = "extractionPath", property = "extractionPath", defaultValue = "src/main/resources", required = true)
    File extractionPath;

    @Parameter(alias = "downloadPath", property = "downloadPath", defaultValue = "${project.build.directory}", required = true)
    File downloadPath;

    @Parameter(alias = "model", property = "model", required = true)
    String model;

    /**
     * Upper bound on waiting for the export, in minutes: execute converts it with
     * Duration.ofMinutes, so the default 10 means ten minutes.
     */
    @Parameter(alias = "maxWaitingTime", property = "maxWaitingTime", defaultValue = "10")
    long maxWaitingTime;

    private final ModelExportProcessorFactory modelExportProcessorFactory = new ModelExportProcessorFactory();

    private ModelExportPluginValidator pluginValidator = new ModelExportPluginValidator();

    @Override
    public void execute() throws MojoExecutionException {
        if (!pluginValidator.validate(this)) {
            throw new MojoExecutionException("Validation failed. Check errors above");
        }

        Server serverConfig = getServerConfig();
        String serverId = getServerId();
        URI serverUrl = getServerUrl();

        logger.info("Server ID: '{}'", serverId);
        logger.info("Control Tower: '{}'", serverUrl);
        logger.info("Download directory: '{}'", downloadPath);
        logger.info("Extraction directory: '{}'", extractionPath);

        ModelExportProcessor modelExportProcessor = modelExportProcessorFactory.newProcessor(serverConfig, serverUrl);

        try {
            modelExportProcessor.exportModel(model, downloadPath.toPath(), extractionPath.toPath(), Duration.ofMinutes(maxWaitingTime));
        } catch (IOException | PullModelException e) {
            // A null or empty message, as from an IOException created without one, is replaced so
            // the log and failure text still read "Failed to execute goal: Error occurred".
            String message = StringUtils.isEmpty(e.getMessage()) ? "Error occurred" : e.getMessage();
            logger.error(message);
            throw new MojoExecutionException(String.format("Failed to execute goal: %s", message), e);
        }
    }

}

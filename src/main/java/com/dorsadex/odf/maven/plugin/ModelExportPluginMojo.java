/*
 * Implements the Maven goal "pull-model", which downloads a named model from the server into the
 * download directory and extracts it into the extraction directory. execute validates the
 * parameters through a validator that reads this mojo's package-private fields. It then resolves
 * the server id and URL, decrypts the matching settings.xml credentials, and has a processor from
 * the factory run the export with a time limit. An IOException or PullModelException is logged and
 * rethrown with its message and cause; other exceptions propagate unchanged.
 */
package com.dorsadex.odf.maven.plugin;

import com.dorsadex.odf.maven.plugin.export.ModelExportProcessor;
import com.dorsadex.odf.maven.plugin.export.ModelExportProcessorFactory;
import com.dorsadex.odf.maven.plugin.export.exception.PullModelException;
import com.dorsadex.odf.maven.plugin.utils.UriUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads model from Control Tower and extracts it to the extraction directory (by default {@code src/main/resources}).
 */
@Mojo(name = "pull-model", defaultPhase = LifecyclePhase.NONE, requiresOnline = true)
public class ModelExportPluginMojo extends AbstractMojo {

    private static final Logger logger = LoggerFactory.getLogger(ModelExportPluginMojo.class);

    @Parameter(required = true)
    Map<String, String> server;

    /**
     * This relative default can be overridden on the command line with -DextractionPath.
     */
    @Parameter(alias = "extractionPath", property = "extractionPath", defaultValue = "src/main/resources", required = true)
    File extractionPath;

    /**
     * It defaults to the project's build directory.
     */
    @Parameter(alias = "downloadPath", property = "downloadPath", defaultValue = "${project.build.directory}" , required = true)
    File downloadPath;

    /**
     * The validator rejects a null or empty name before any download starts.
     */
    @Parameter(alias = "model", property = "model", required = true)
    String model;

    /**
     * The value is in minutes, so the default of 10 becomes a wait limit of 600 seconds.
     */
    @Parameter(alias = "maxWaitingTime", property = "maxWaitingTime", defaultValue = "10")
    long maxWaitingTime;

    @Parameter(defaultValue = "${settings}", readonly = true)
    Settings settings;

    @Component
    SettingsDecrypter settingsDecrypter;

    private ModelExportProcessorFactory modelExportProcessorFactory = new ModelExportProcessorFactory();
    /**
     * The validator only stores this reference and reads the injected fields when validate runs.
     */
    private ModelExportPluginValidator pluginValidator = new ModelExportPluginValidator(this);

    public void execute() throws MojoExecutionException {
        if (!pluginValidator.validate()) {
            throw new MojoExecutionException("Validation failed. Check errors above");
        }

        final String serverId = server.get("id");
        // Unlike the import goal, the URL is built through UriUtil rather than URI.create.
        final URI serverUrl = UriUtil.getUri(server.get("url"));
        // Decryption gives the processor plain credentials for the entry whose id matches the
        // map's "id".
        final Server serverConfig = settingsDecrypter.decrypt(new DefaultSettingsDecryptionRequest(settings.getServer(serverId))).getServer();

        logger.info("Server ID: '{}'", serverId);
        logger.info("Control Tower: '{}'", serverUrl);
        logger.info("Download directory: '{}'", downloadPath);
        logger.info("Extraction directory: '{}'", extractionPath);

        ModelExportProcessor modelExportProcessor = modelExportProcessorFactory.newProcessor(serverConfig, serverUrl);
        try {
            modelExportProcessor.exportModel(model,
                    downloadPath.toPath(),
                    extractionPath.toPath(),
                    Duration.ofMinutes(maxWaitingTime)
            );
        } catch (IOException | PullModelException e) {
            // StringUtils.isEmpty treats null as empty, so an exception with no message yields
            // "Error occurred".
            String message = StringUtils.isEmpty(e.getMessage()) ? "Error occurred" : e.getMessage();

            logger.error(message);
            // The original exception is chained as the cause, and the message reads, for example,
            // "Failed to execute goal: timeout".
            throw new MojoExecutionException(String.format("Failed to execute goal: %s", message), e);
        }
    }
}

/*
 * Maven goal that uploads a built bundle zip to the configured server and logs the outcome.
 * Execution validates the parameters and server settings, then reads the server ID, URL,
 * credentials and timeouts from the base class. It hands the file and conflict strategy to a
 * processor made by a replaceable factory. Whatever happens during the import, the last
 * bundle-import HTTP response captured by the processor's interceptor is logged afterwards, so its
 * status and pretty-printed body appear on success and on failure.
 */
package com.dorsadex.odf.maven.plugin.bundleimport;

import com.dorsadex.odf.maven.plugin.BaseBundlePluginMojo;
import com.dorsadex.odf.maven.plugin.utils.JsonUtils;
import com.dorsadex.odf.maven.plugin.utils.Timeouts;
import com.dorsadex.spoke.ctclient.model.BundleConflictResolutionDto;

import java.io.File;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.settings.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mojo(
        name = "import",
        defaultPhase = LifecyclePhase.NONE,
        requiresOnline = true
)
public final class BundleImportPluginMojo extends BaseBundlePluginMojo {
    private static final Logger logger = LoggerFactory.getLogger(BundleImportPluginMojo.class);
    private static final String SEPARATOR = "---------------------------------------------";

    /**
     * Path of the zip to upload, by default the artifact the build writes under target; the
     * validator rejects it if the file does not exist.
     */
    @Parameter(
            defaultValue = "target/${project.build.finalName}.zip",
            required = true
    )
    File bundle;
    /**
     * How the server resolves conflicts with existing content; REPLACE unless overridden with
     * -DimportStrategy.
     */
    @Parameter(
            property = "importStrategy",
            defaultValue = "REPLACE",
            required = true
    )
    BundleConflictResolutionDto.ConflictResolutionStrategyEnum importStrategy;

    /**
     * Not final so the package-private setter can substitute another factory before execute runs.
     */
    private BundleImportProcessorFactory importProcessorFactory = new BundleImportProcessorFactory();
    private final BundleImportPluginValidator pluginValidator = new BundleImportPluginValidator();


    @Override
    public void execute() throws MojoExecutionException {
        if (!pluginValidator.validate(this)) {
            throw new MojoExecutionException("Validation failed. Check errors above");
        }

        final String serverId = getServerId();
        final URI serverUrl = getServerUrl();
        final Server serverConfig = getServerConfig();
        final Timeouts timeouts = getServerTimeouts();

        logger.info("Server ID: '{}'", serverId);
        logger.info("Control Tower: '{}'", serverUrl);
        logger.info("Bundle to be imported: '{}'", bundle);
        logger.info("Conflict resolution strategy: '{}'", importStrategy);
        logger.info("Server timeouts: '{}'", timeouts);

        BundleImportProcessor processor = importProcessorFactory.newProcessor(serverConfig, serverUrl, timeouts);
        try {
            processor.importBundle(bundle, importStrategy);
        } catch (Exception e) {
            // Falls back to a fixed text when the exception carries no message, so the error log
            // line is never blank.
            String message = StringUtils.isEmpty(e.getMessage())? "Error occurred": e.getMessage();
            logger.error(message, e);
            throw new MojoExecutionException("Error occurred while importing bundle. See console output for details...");
        } finally {
            // Runs in finally so the server's reply is shown even when the import threw; nothing
            // is logged if no bundle-import response was captured.
            processor.getResponseInterceptor().getLatest()
                    .ifPresent(this::logResponse);
        }
    }

    void setImportProcessorFactory(final BundleImportProcessorFactory importProcessorFactory) {
        this.importProcessorFactory = importProcessorFactory;
    }


    private void logResponse(final BundleImportResponseInterceptor.ResponseInfo info) {
        logger.info(SEPARATOR);
        logger.info("HTTP status code: {}", info.statusCode);
        logger.info(SEPARATOR);
        if (logger.isInfoEnabled()) {
            logger.info("Response body:\n{}", JsonUtils.toPrettyJson(info.content));
        }
    }

}

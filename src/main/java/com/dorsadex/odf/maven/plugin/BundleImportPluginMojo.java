/*
 * Implements the Maven goal "import", which uploads a bundle archive to the server named in the
 * server map. execute first validates the parameters through a validator that reads this mojo's
 * package-private fields. It then looks up the settings.xml entry whose id is the map's "id" and
 * decrypts it, creates a processor through the factory, and imports the bundle. Any failure is
 * logged with its stack trace and rethrown as a MojoExecutionException. Whether the import
 * succeeds or fails, the last bundle-import response captured by the processor's interceptor is
 * logged afterwards.
 */
package com.dorsadex.odf.maven.plugin;

import com.dorsadex.odf.maven.plugin.utils.JsonUtils;
import com.dorsadex.odf.maven.plugin.utils.Timeouts;

import java.io.File;
import java.net.URI;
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
 * Runs bundle import.
 */
@Mojo(name = "import", defaultPhase = LifecyclePhase.NONE, requiresOnline = true)
public final class BundleImportPluginMojo extends AbstractMojo {

    private static final Logger logger = LoggerFactory.getLogger(BundleImportPluginMojo.class);

    private static final String SEPARATOR = "---------------------------------------------";

    /**
     * execute reads two keys: "id" selects the server entry in Maven settings, and "url" is the
     * base URI of the server.
     */
    @Parameter(required = true)
    Map<String, String> server;

    /**
     * This is a relative default that names the zip after the build's final name, for example
     * target/app-1.0.zip.
     */
    @Parameter(defaultValue = "target/${project.build.finalName}.zip", required = true)
    File bundle;

    @Parameter(defaultValue = "${settings}", readonly = true)
    Settings settings;

    @Component
    SettingsDecrypter settingsDecrypter;

    private BundleImportProcessorFactory importProcessorFactory = new BundleImportProcessorFactory();
    /**
     * The validator only stores this reference and reads the fields when validate runs, so it sees
     * the values Maven injects after construction.
     */
    private BundleImportPluginValidator pluginValidator = new BundleImportPluginValidator(this);

    public void execute() throws MojoExecutionException {
        // Validation runs before any settings or network access, so bad parameters fail without
        // contacting the server.
        if (!pluginValidator.validate()) {
            throw new MojoExecutionException("Validation failed. Check errors above");
        }

        final String serverId = server.get("id");
        // URI.create throws IllegalArgumentException on a malformed URL, and because this is
        // outside the try block, that exception propagates without being wrapped.
        final URI serverUrl = URI.create(server.get("url"));
        // Decryption turns encrypted settings.xml credentials into plain ones before the processor
        // uses them to log in.
        final Server serverConfig = settingsDecrypter.decrypt(new DefaultSettingsDecryptionRequest(settings.getServer(serverId))).getServer();

        logger.info("Server ID: '{}'", serverId);
        logger.info("Control Tower: '{}'", serverUrl);
        logger.info("Bundle to be imported: '{}'", bundle);

        final BundleImportProcessor processor = importProcessorFactory.newProcessor(serverConfig, serverUrl);
        try {
            processor.importBundle(bundle, Timeouts.DEFAULT_IMPORT_TIMEOUT);
        } catch (Exception e) {
            // StringUtils.isEmpty treats null as empty, so an exception with no message is logged
            // as "Error occurred".
            String message = StringUtils.isEmpty(e.getMessage()) ? "Error occurred" : e.getMessage();

            logger.error(message, e);
            // The detailed cause appears only in the log entry above, not as this exception's
            // cause.
            throw new MojoExecutionException("Error occurred while importing bundle. See console output for details...");
        } finally {
            // in order to print actual response in case of error
            processor.getResponseInterceptor().getLatest().ifPresent(this::logResponse);
        }
    }

    /**
     * This package-private hook replaces the factory and must be called before execute to take
     * effect.
     */
    void setImportProcessorFactory(BundleImportProcessorFactory importProcessorFactory) {
        this.importProcessorFactory = importProcessorFactory;
    }

    /**
     * Prints the status code and the body, pretty-printed by JsonUtils, framed by separator lines.
     */
    private void logResponse(BundleImportResponseInterceptor.ResponseInfo info) {
        logger.info(SEPARATOR);
        logger.info("HTTP status code: {}", info.statusCode);
        logger.info(SEPARATOR);
        logger.info("Response body:\n{}", JsonUtils.toPrettyJson(info.content));
    }
}

/*
 * Checks the import mojo's settings before any work is done. The server map must give a non-empty
 * id and a URL that parses as a URI. Maven settings must hold a server entry for that id with both
 * a username and a password. The bundle file must exist. Checks run in that order, and the first
 * failure is logged and thrown as a MojoExecutionException, so validate returns true only when
 * every check passes.
 */
package com.dorsadex.odf.maven.plugin;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.settings.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PluginValidator {
    private static final Logger logger = LoggerFactory.getLogger(PluginValidator.class);

    private final BundleImportPluginMojo pluginMojo;

    PluginValidator(BundleImportPluginMojo pluginMojo) {
        this.pluginMojo = pluginMojo;
    }

    /**
     * Validate plugin params.
     *
     * @throws MojoExecutionException if a parameter is invalid
     */
    boolean validate() throws MojoExecutionException {
        // The id must be present because it later keys the settings.xml lookup for credentials.
        String serverId = pluginMojo.server.get("id");
        if (StringUtils.isEmpty(serverId)) {
            logger.error("Validation error: Server ID is null or empty");
            throw new MojoExecutionException("Server ID must not be null or empty");
        }

        String serverUrl = pluginMojo.server.get("url");
        if (StringUtils.isEmpty(serverUrl)) {
            logger.error("Validation error: Server URL is null or empty");
            throw new MojoExecutionException("Server URL must not be null or empty");
        }

        //test if url is valid
        try {
            // Only syntax is checked: the URI is built and discarded, so a relative string such as
            // "abc" still passes and no host is contacted.
            new URI(serverUrl);
        } catch (URISyntaxException e) {
            logger.error("Validation error: Server URL is invalid");
            throw new MojoExecutionException(String.format("Server URL is invalid: %s", serverUrl), e);
        }

        // Credentials are not taken from the plugin parameters but from the settings.xml server
        // entry whose id matches the configured one.
        Server serverConfig = pluginMojo.settings.getServer(serverId);
        if (serverConfig == null) {
            logger.error("Validation error: 'settings.xml' doesn't contain settings for server with id = '{}'", serverId);
            throw new MojoExecutionException(String.format("Make sure 'settings.xml' contains settings for server with id = '%s'", serverId));
        }

        if (StringUtils.isEmpty(serverConfig.getUsername()) || StringUtils.isEmpty(serverConfig.getPassword())) {
            logger.error("Validation error: 'settings.xml' doesn't contain username/password for server with id = '{}'", serverId);
            throw new MojoExecutionException(String.format("Make sure 'settings.xml' contains username and password for server with id = '%s'", serverId));
        }

        // Checked last, so a missing bundle is reported only after all the server settings have
        // passed.
        if (!pluginMojo.bundle.exists()) {
            logger.error("Validation error: no bundle found: '{}'", pluginMojo.bundle);
            throw new MojoExecutionException(String.format("Unable to find bundle file: '%s'", pluginMojo.bundle));
        }

        return true;
    }
}

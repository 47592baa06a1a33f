/*
 * Checks a server entry from the plugin configuration against the Maven settings, logging each
 * problem and returning false if any check fails. validate first requires a non-empty id and a
 * non-empty url that parses as a URI. It then looks the id up in settings.xml and requires a
 * username and password there. Both checks always run, so every problem is logged in one pass.
 */
package com.dorsadex.odf.maven.plugin.validator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseBundlePluginValidator {

    private static final Logger logger = LoggerFactory.getLogger(BaseBundlePluginValidator.class);

    public boolean validate(Map<String, String> server, Settings settings) {
        String serverId = server.get("id");
        boolean valid = validateServer(server, serverId);
        // The earlier result is passed in so that a failure from validateServer is kept; this step
        // can only turn true into false.
        valid = validateServerCredentials(settings, valid, serverId);
        return valid;
    }

    private boolean validateServerCredentials(Settings settings, boolean valid, String serverId) {
        Server serverConfig = settings.getServer(serverId);
        if (serverConfig == null) {
            logger.error("Validation error: 'settings.xml' doesn't contain settings for server with id = '{}'", serverId);
            valid = false;
        } else if (StringUtils.isEmpty(serverConfig.getUsername()) || StringUtils.isEmpty(serverConfig.getPassword())) {
            logger.error("Validation error: 'settings.xml' doesn't contain username/password for server with id = '{}'", serverId);
            valid = false;
        }
        return valid;
    }

    private boolean validateServer(Map<String, String> server, String serverId) {
        boolean valid = true;
        if (StringUtils.isEmpty(serverId)) {
            logger.error("Validation error: Server ID is null or empty");
            valid = false;
        }
        String serverUrl = server.get("url");
        if (StringUtils.isEmpty(serverUrl)) {
            logger.error("Validation error: Server URL is null or empty");
            valid = false;
        } else {
            try {
                // The URI is built only to test its syntax, so a relative string such as
                // example/path still passes.
                new URI(serverUrl);
            } catch (URISyntaxException e) {
                logger.error("Validation error: Server URL is invalid");
                valid = false;
            }
        }
        return valid;
    }

}

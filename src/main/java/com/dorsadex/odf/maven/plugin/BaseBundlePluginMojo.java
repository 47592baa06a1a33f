/*
 * Shared base for the plugin's goals. It holds the user-supplied server map and the build
 * settings, and derives from them a server id, a URL, timeouts and a decrypted settings entry.
 * getServerConfig looks up the settings server whose id equals the map's "id" value and passes it
 * through the injected decrypter, so both settings and settingsDecrypter must be injected before
 * it is called.
 */
package com.dorsadex.odf.maven.plugin;

import com.dorsadex.odf.maven.plugin.utils.Timeouts;

import java.net.URI;
import java.util.Map;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.apache.maven.settings.crypto.SettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecryptionResult;

public abstract class BaseBundlePluginMojo extends AbstractMojo {
    @Parameter(required = true)
    Map<String, String> server;

    @Parameter(defaultValue = "${settings}", readonly = true)
    Settings settings;

    @Component
    SettingsDecrypter settingsDecrypter;

    public Map<String, String> getServer() {
        return server;
    }

    public Settings getSettings() {
        return settings;
    }

    public String getServerId() {
        return server.get("id");
    }

    /**
     * URI.create throws IllegalArgumentException when the "url" entry is not a valid URI, so a bad
     * value fails here rather than at connection time.
     */
    public URI getServerUrl() {
        return URI.create(server.get("url"));
    }

    public Server getServerConfig() {
        final Server serverConfig = settings.getServer(getServerId());
        final SettingsDecryptionRequest decryptionRequest = new DefaultSettingsDecryptionRequest(serverConfig);
        final SettingsDecryptionResult decryptionResult = settingsDecrypter.decrypt(decryptionRequest);
        return decryptionResult.getServer();
    }

    public Timeouts getServerTimeouts() {
        return Timeouts.fromServerConfig(server);
    }
}

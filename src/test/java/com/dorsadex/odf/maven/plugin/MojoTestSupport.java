/*
 * Test helper that fills a mojo's server map, Maven settings and settings decrypter directly,
 * without Maven's injection. It also builds JSON answers for a mock web server; LOGIN is a
 * successful login body carrying a CSRF header name and token.
 */
package com.dorsadex.odf.maven.plugin;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.apache.maven.settings.crypto.DefaultSettingsDecrypter;

/**
 * Sets the server fields of a mojo the way Maven injects them, with a settings.xml entry "ct".
 */
public final class MojoTestSupport {
    public static final String LOGIN = "{\"success\":true,\"csrfHeaderName\":\"X-CSRF-TOKEN\",\"csrfToken\":\"t\"}";

    private MojoTestSupport() {
    }

    public static void configure(BaseBundlePluginMojo mojo, String id, String url, String username, String password) {
        Map<String, String> server = new HashMap<>();
        server.put("id", id);
        server.put("url", url);
        Server serverConfig = new Server();
        // The settings entry id is always ct whatever id is passed; the id argument goes only into
        // the server map.
        serverConfig.setId("ct");
        serverConfig.setUsername(username);
        serverConfig.setPassword(password);
        Settings settings = new Settings();
        settings.addServer(serverConfig);

        mojo.server = server;
        mojo.settings = settings;
        // The decrypter's dispatcher returns each value as given, so the password reaches the mojo
        // unchanged.
        mojo.settingsDecrypter = new DefaultSettingsDecrypter(value -> value);
    }

    public static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }
}

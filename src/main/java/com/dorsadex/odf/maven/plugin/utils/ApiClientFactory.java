/*
 * Builds an ApiClient by turning a server URL, Maven server credentials and a Timeouts set into a
 * key/value configuration for HttpClientFactory. The two-argument overload falls back to default
 * Timeouts. Each call builds a new HttpClientFactory from fresh configuration.
 */
package com.dorsadex.odf.maven.plugin.utils;

import com.dorsadex.spoke.configuration.CustomConfiguration;
import com.dorsadex.spoke.ctclient.ApiClient;
import com.dorsadex.spoke.http.HttpClientFactory;

import java.net.URI;

import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.settings.Server;

/**
 * Uses {@link HttpClientFactory} to build an instance of {@link ApiClient}.
 */
public class ApiClientFactory {

    public static final String API_ROOT_PATH = "/dorsadex/api";
    public static final String AUTH_PATH = API_ROOT_PATH + "/dologin";

    private ApiClientFactory() {
    }

    public static ApiClient newApiClient(URI serverUrl, Server config, Timeouts timeouts) {
        final HttpClientFactory httpClientFactory = new HttpClientFactory(
                CustomConfiguration.builder()
                        .withValue("control-tower.url", StringUtils.stripEnd(serverUrl.toString(), "/"))
                        .withValue("control-tower.username", config.getUsername())
                        .withValue("control-tower.password", config.getPassword())
                        .withValue("http.logging.level", "INFO")
                        .withValue("http.logging.interceptor-level", HttpLoggingInterceptor.Level.BASIC.toString())
                        .withValue("http.timeout.read", timeouts.getReadTimeout().toString())
                        .withValue("http.timeout.write", timeouts.getWriteTimeout().toString())
                        .withValue("http.timeout.call", timeouts.getCallTimeout().toString())
                        .withValue("http.timeout.connect", timeouts.getConnectTimeout().toString())
                        .build()
        );

        return httpClientFactory.newApiClient();
    }

    public static ApiClient newApiClient(URI serverUrl, Server config) {
        return newApiClient(serverUrl, config, new Timeouts());
    }
}

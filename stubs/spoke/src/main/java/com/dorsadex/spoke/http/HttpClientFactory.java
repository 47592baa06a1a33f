/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke.http;

import com.dorsadex.spoke.configuration.CustomConfiguration;
import com.dorsadex.spoke.ctclient.ApiClient;

import java.time.Duration;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds an {@link ApiClient} for Control Tower from these settings:
 * <ul>
 *     <li>control-tower.url (required), control-tower.username, control-tower.password</li>
 *     <li>http.timeout.read, http.timeout.write, http.timeout.call, http.timeout.connect: ISO-8601
 *     durations such as PT1M; PT0S means no timeout; a missing one keeps OkHttp's default</li>
 *     <li>http.logging.interceptor-level: NONE, BASIC, HEADERS or BODY (default NONE), logged at INFO</li>
 * </ul>
 */
public class HttpClientFactory {
    private static final String API_ROOT_PATH = "/dorsadex/api";
    private static final String LOGIN_PATH = API_ROOT_PATH + "/dologin";

    private static final Logger httpLogger = LoggerFactory.getLogger("com.dorsadex.spoke.http.HttpLogging");

    private final CustomConfiguration configuration;

    public HttpClientFactory(final CustomConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Each call builds a new client with its own cookies and login.
     */
    public ApiClient newApiClient() {
        final String serverUrl = StringUtils.stripEnd(configuration.getValue("control-tower.url"), "/");
        final HttpUrl loginUrl = HttpUrl.get(serverUrl + LOGIN_PATH);

        final OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(new InMemoryCookieJar());
        setTimeout("http.timeout.read", builder::readTimeout);
        setTimeout("http.timeout.write", builder::writeTimeout);
        setTimeout("http.timeout.call", builder::callTimeout);
        setTimeout("http.timeout.connect", builder::connectTimeout);
        // The login client shares cookie jar, timeouts and connection pool, but has no login
        // interceptor (no recursion) and no logging (the form holds the password).
        final OkHttpClient loginClient = builder.build();

        final OkHttpClient httpClient = loginClient.newBuilder()
                .addInterceptor(new LoginInterceptor(loginClient, loginUrl,
                        configuration.getValue("control-tower.username"),
                        configuration.getValue("control-tower.password")))
                .addInterceptor(newLoggingInterceptor())
                .build();

        return new ApiClient(httpClient, serverUrl + API_ROOT_PATH);
    }

    private void setTimeout(final String key, final Consumer<Duration> setter) {
        final String value = configuration.getValue(key);
        if (StringUtils.isBlank(value)) {
            return;
        }
        setter.accept(Duration.parse(value.trim()));
    }

    private HttpLoggingInterceptor newLoggingInterceptor() {
        final String levelName = StringUtils.defaultIfBlank(
                configuration.getValue("http.logging.interceptor-level"), HttpLoggingInterceptor.Level.NONE.name());
        return new HttpLoggingInterceptor(httpLogger::info).setLevel(HttpLoggingInterceptor.Level.valueOf(levelName));
    }
}

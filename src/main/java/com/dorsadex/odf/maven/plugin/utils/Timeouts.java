/*
 * Holds five immutable timeouts, either all defaults or read from a server settings map whose
 * values are milliseconds. fromServerConfig looks up each key, trims the text, parses it as an int
 * and converts it to a Duration. A missing or blank value falls back to its default, and
 * non-numeric text fails with IllegalArgumentException.
 */
package com.dorsadex.odf.maven.plugin.utils;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class Timeouts {

    /**
     * The read, write and call defaults are zero-length durations; connect defaults to 60 seconds.
     */
    public static final Duration DEFAULT_READ_TIMEOUT = Duration.ZERO;
    public static final Duration DEFAULT_WRITE_TIMEOUT = Duration.ZERO;
    public static final Duration DEFAULT_CALL_TIMEOUT = Duration.ZERO;
    public static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(60);

    public static final Duration DEFAULT_IMPORT_TIMEOUT = Duration.ofMinutes(10);

    private final Duration readTimeout;
    private final Duration writeTimeout;
    private final Duration callTimeout;
    private final Duration connectTimeout;

    private final Duration importTimeout;

    /**
     * Default set, used by the two-argument ApiClientFactory.newApiClient.
     */
    public Timeouts() {
        this(DEFAULT_READ_TIMEOUT,
                DEFAULT_WRITE_TIMEOUT,
                DEFAULT_CALL_TIMEOUT,
                DEFAULT_CONNECT_TIMEOUT,
                DEFAULT_IMPORT_TIMEOUT);
    }

    private Timeouts(Duration readTimeout,
                     Duration writeTimeout,
                     Duration callTimeout,
                     Duration connectTimeout,
                     Duration importTimeout) {

        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
        this.callTimeout = callTimeout;
        this.connectTimeout = connectTimeout;
        this.importTimeout = importTimeout;
    }

    public Duration getReadTimeout() {
        return readTimeout;
    }

    public Duration getWriteTimeout() {
        return writeTimeout;
    }

    public Duration getCallTimeout() {
        return callTimeout;
    }

    public Duration getConnectTimeout() {
        return connectTimeout;
    }

    public Duration getImportTimeout() {
        return importTimeout;
    }

    /**
     * Durations print in ISO-8601 form, e.g. connectTimeout=PT1M and importTimeout=PT10M for the
     * defaults.
     */
    @Override
    public String toString() {
        return "readTimeout=" + readTimeout +
                ", writeTimeout=" + writeTimeout +
                ", callTimeout=" + callTimeout +
                ", connectTimeout=" + connectTimeout +
                ", importTimeout=" + importTimeout;
    }

    public static Timeouts fromServerConfig(Map<String, String> settings) {
        final Duration readTimeout = toDuration(settings.get("readTimeout")).orElse(DEFAULT_READ_TIMEOUT);
        final Duration writeTimeout = toDuration(settings.get("writeTimeout")).orElse(DEFAULT_WRITE_TIMEOUT);
        final Duration callTimeout = toDuration(settings.get("callTimeout")).orElse(DEFAULT_CALL_TIMEOUT);
        final Duration connectTimeout = toDuration(settings.get("connectTimeout")).orElse(DEFAULT_CONNECT_TIMEOUT);
        final Duration importTimeout = toDuration(settings.get("importTimeout")).orElse(DEFAULT_IMPORT_TIMEOUT);

        return new Timeouts(readTimeout, writeTimeout, callTimeout, connectTimeout, importTimeout);
    }

    /**
     * For example, " 30000 " trims to 30000 and becomes PT30S, while null or blank text gives an
     * empty Optional. Values are limited to the int range, at most 2147483647 ms or about 24.8
     * days. Negative numbers parse and give negative durations.
     */
    private static Optional<Duration> toDuration(String value) {
        return Optional.ofNullable(value)
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .map(Timeouts::parseInt)
                .map(Duration::ofMillis);
    }

    /**
     * Rewraps the parse error so the message names the offending text.
     */
    private static int parseInt(final String value) {
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException(String.format("Unable to parse '%s' into Integer value", value), e);
        }
    }
}

/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke.configuration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable set of string settings, such as "control-tower.url" or "http.timeout.read".
 */
public final class CustomConfiguration {
    private final Map<String, String> values;

    private CustomConfiguration(final Map<String, String> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns null when the key was never set.
     */
    public String getValue(final String key) {
        return values.get(key);
    }

    public static final class Builder {
        private final Map<String, String> values = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * A later value for the same key replaces the earlier one.
         */
        public Builder withValue(final String key, final String value) {
            values.put(key, value);
            return this;
        }

        public CustomConfiguration build() {
            return new CustomConfiguration(values);
        }
    }
}

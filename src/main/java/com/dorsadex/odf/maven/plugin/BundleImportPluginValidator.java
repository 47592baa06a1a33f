/*
 * Checks the import goal's parameters by combining the shared server and settings check with a
 * test that the bundle file exists. Errors are logged and folded into a boolean instead of being
 * thrown, so the mojo can report them all before failing.
 */
package com.dorsadex.odf.maven.plugin;

import com.dorsadex.odf.maven.plugin.validator.BaseBundlePluginValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BundleImportPluginValidator {
    private static final Logger logger = LoggerFactory.getLogger(BundleImportPluginValidator.class);

    private final BundleImportPluginMojo pluginMojo;
    private final BaseBundlePluginValidator baseBundlePluginValidator = new BaseBundlePluginValidator();

    BundleImportPluginValidator(BundleImportPluginMojo pluginMojo) {
        this.pluginMojo = pluginMojo;
    }

    boolean validate() {
        // The base result is kept rather than returned early, so the bundle check still runs and
        // logs its error even when the base check fails.
        boolean valid = baseBundlePluginValidator.validate(pluginMojo.server, pluginMojo.settings);

        // File.exists is also true for a directory, so a directory at this path passes.
        if (!pluginMojo.bundle.exists()) {
            logger.error("Validation error: no bundle found: '{}'", pluginMojo.bundle);
            valid = false;
        }

        return valid;
    }
}

/*
 * Checks the import goal's inputs: the shared server and settings checks plus existence of the
 * bundle file. Both checks run and each logs its own error, so one call reports every problem
 * before returning false.
 */
package com.dorsadex.odf.maven.plugin.bundleimport;

import com.dorsadex.odf.maven.plugin.validator.BaseBundlePluginValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BundleImportPluginValidator {
    private static final Logger logger = LoggerFactory.getLogger(BundleImportPluginValidator.class);

    private BaseBundlePluginValidator baseBundlePluginValidator = new BaseBundlePluginValidator();

    public boolean validate(final BundleImportPluginMojo pluginMojo) {
        boolean valid = baseBundlePluginValidator.validate(pluginMojo.getServer(), pluginMojo.getSettings());

        if (!pluginMojo.bundle.exists()) {
            logger.error("Validation error: no bundle found: '{}'", pluginMojo.bundle);
            valid = false;
        }

        return valid;
    }
}

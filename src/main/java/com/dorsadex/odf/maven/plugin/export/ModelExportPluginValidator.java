/*
 * Checks the pull-model goal's settings, combining the shared server and settings checks with a
 * non-empty model name.
 */
package com.dorsadex.odf.maven.plugin.export;

import com.dorsadex.odf.maven.plugin.validator.BaseBundlePluginValidator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ModelExportPluginValidator {

    private static final Logger logger = LoggerFactory.getLogger(ModelExportPluginValidator.class);

    private BaseBundlePluginValidator baseBundlePluginValidator = new BaseBundlePluginValidator();

    public boolean validate(ModelExportPluginMojo pluginMojo) {
        boolean valid = baseBundlePluginValidator.validate(pluginMojo.getServer(), pluginMojo.getSettings());

        // Runs even after the base check failed, so every problem is logged before false is
        // returned.
        if (StringUtils.isEmpty(pluginMojo.model)) {
            logger.error("Validation error: trained model name is empty");
            valid = false;
        }

        return valid;
    }

}

/*
 * Checks the pull-model goal's parameters by combining the shared server and settings check with a
 * test that a model name was given. Each problem is logged, and the method returns false instead
 * of throwing.
 */
package com.dorsadex.odf.maven.plugin;

import com.dorsadex.odf.maven.plugin.validator.BaseBundlePluginValidator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ModelExportPluginValidator {
    private static final Logger logger = LoggerFactory.getLogger(ModelExportPluginValidator.class);

    private final ModelExportPluginMojo pluginMojo;
    private final BaseBundlePluginValidator baseBundlePluginValidator = new BaseBundlePluginValidator();

    ModelExportPluginValidator(ModelExportPluginMojo pluginMojo) {
        this.pluginMojo = pluginMojo;
    }

    boolean validate() {
        // The base result is kept rather than returned early, so a missing model name is also
        // reported.
        boolean valid = baseBundlePluginValidator.validate(pluginMojo.server, pluginMojo.settings);

        // StringUtils.isEmpty rejects null and "", but a name made only of spaces passes.
        if(StringUtils.isEmpty(pluginMojo.model)) {
            logger.error("Validation error: trained model name is empty");
            valid = false;
        }

        return valid;
    }
}

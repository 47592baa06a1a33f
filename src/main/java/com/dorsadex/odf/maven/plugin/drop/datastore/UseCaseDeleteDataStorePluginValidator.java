/*
 * Checks the drop goal's inputs through the mojo's getters, so it sees either override parameters
 * or meta-info values. The shared server checks run first. Then a non-empty use case code is
 * required, and at least one of use case version or data model version must be non-empty. Each
 * failed check logs its own error, and the result is false if any failed.
 */
package com.dorsadex.odf.maven.plugin.drop.datastore;

import com.dorsadex.odf.maven.plugin.validator.BaseBundlePluginValidator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UseCaseDeleteDataStorePluginValidator {

    private static final Logger logger = LoggerFactory.getLogger(UseCaseDeleteDataStorePluginValidator.class);
    private BaseBundlePluginValidator baseBundlePluginValidator = new BaseBundlePluginValidator();

    public boolean validate(final UseCaseDeleteDataStorePluginMojo pluginMojo) {
        boolean valid = baseBundlePluginValidator.validate(pluginMojo.getServer(), pluginMojo.getSettings());
        if (StringUtils.isEmpty(pluginMojo.getUseCaseCode())) {
            logger.error("Validation error: 'USE_CASE_CODE' is null or empty. It should be presented in 'metaInfoFile' or specified as -DuseCaseCode");
            valid = false;
        }
        if (StringUtils.isEmpty(pluginMojo.getUseCaseVersion()) && StringUtils.isEmpty(pluginMojo.getDataModelVersion())) {
            logger.error("Validation error: 'USE_CASE_VERSION' and 'DATA_MODEL_VERSION' is null or empty. Either of this values should be provided. It should be presented in 'metaInfoFile' or specified as -DuseCaseVersion or -DdataModelVersion");
            valid = false;
        }
        return valid;
    }
}

/*
 * Maven goal that deletes the data stores of one use case version on the configured server. It
 * first parses a JSON meta-info file into a map and then validates. After that it asks a processor
 * from a replaceable factory to delete the data stores for the use case code and for a version
 * chosen by the getters below.
 */
package com.dorsadex.odf.maven.plugin.drop.datastore;

import static com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataConstants.DATA_MODEL_VERSION;
import static com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataConstants.USE_CASE_CODE;
import static com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataConstants.USE_CASE_VERSION;

import com.dorsadex.odf.maven.plugin.BaseBundlePluginMojo;
import com.dorsadex.odf.maven.plugin.utils.metadata.BundleImportMetadataParser;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.settings.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mojo(
        name = "drop-data-stores",
        defaultPhase = LifecyclePhase.NONE,
        requiresOnline = true
)
public class UseCaseDeleteDataStorePluginMojo extends BaseBundlePluginMojo {
    private static final Logger logger = LoggerFactory.getLogger(UseCaseDeleteDataStorePluginMojo.class);

    /**
     * Source of the use case code and versions when none of the three override parameters is
     * given.
     */
    @Parameter(
            defaultValue = "src/main/resources/meta-info.json",
            required = true
    )
    File metaInfoFile;

    @Parameter(alias = "useCaseCode", property = "useCaseCode")
    String useCaseCode;

    @Parameter(alias = "useCaseVersion", property = "useCaseVersion")
    String useCaseVersion;

    @Parameter(alias = "dataModelVersion", property = "dataModelVersion")
    String dataModelVersion;

    /**
     * Meta-info keys to values, read by the getters when no override parameter is set.
     */
    private Map<String, String> metaInfo;

    private UseCaseDeleteDataStoreProcessorFactory processorFactory = new UseCaseDeleteDataStoreProcessorFactory();
    private UseCaseDeleteDataStorePluginValidator pluginValidator = new UseCaseDeleteDataStorePluginValidator();
    private BundleImportMetadataParser metadataParser = new BundleImportMetadataParser();

    @Override
    public void execute() throws MojoExecutionException {
        // Must precede validation: the validator calls the getters, which read this map when no
        // override is set.
        metaInfo = metadataParser.parseMetaInfoFile(metaInfoFile);
        if (!pluginValidator.validate(this)) {
            throw new MojoExecutionException("Validation failed. Check errors above");
        }

        final String serverId = getServerId();
        final Server serverConfig = getServerConfig();
        final URI serverUrl = getServerUrl();

        logger.info("Server ID: '{}'", serverId);
        logger.info("Control Tower: '{}'", serverUrl);
        logger.info("Use Case Code: '{}'", getUseCaseCode());
        logger.info("Data Model Version: '{}'", getDataModelVersionOrUseCaseVersion());

        final UseCaseDeleteDataStoreProcessor processor = processorFactory.newProcessor(serverUrl, serverConfig);

        processor.deleteDataStores(getUseCaseCode(), getDataModelVersionOrUseCaseVersion());
    }

    public String getUseCaseCode() {
        return getOverriddenOrMetaInfoValue(useCaseCode, USE_CASE_CODE);
    }

    public String getUseCaseVersion() {
        return getOverriddenOrMetaInfoValue(useCaseVersion, USE_CASE_VERSION);
    }

    public String getDataModelVersion() {
        return getOverriddenOrMetaInfoValue(dataModelVersion, DATA_MODEL_VERSION);
    }

    void setProcessorFactory(final UseCaseDeleteDataStoreProcessorFactory processorFactory) {
        this.processorFactory = processorFactory;
    }


    /**
     * Prefers the data model version; when it is null or empty the use case version is used, e.g.
     * an empty data model version and use case version 3 yield 3. The validator requires at least
     * one of them to be non-empty.
     */
    private String getDataModelVersionOrUseCaseVersion() {
        String dataModelVersion = getDataModelVersion();
        return StringUtils.isNotEmpty(dataModelVersion) ? dataModelVersion : getUseCaseVersion();
    }

    /**
     * All-or-nothing: once any override parameter is set, every getter returns its parameter
     * value, even null, and the meta-info file is ignored. Passing only -DuseCaseCode therefore
     * leaves both versions null, and validation fails.
     */
    private String getOverriddenOrMetaInfoValue(String overriddenValue, String metaInfoPropertyName) {
        return shouldUseParamOverrides() ? overriddenValue : metaInfo.get(metaInfoPropertyName);
    }

    private boolean shouldUseParamOverrides() {
        return Objects.nonNull(useCaseCode)
                || Objects.nonNull(useCaseVersion)
                || Objects.nonNull(dataModelVersion);
    }
}

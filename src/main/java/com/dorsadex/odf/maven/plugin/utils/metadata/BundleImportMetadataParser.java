/*
 * Reads a bundle's meta-info JSON file from disk as UTF-8 text and converts it into a key-value
 * map. The map is either returned as is or wrapped in BundleMetadata. Any failure while reading or
 * converting becomes a MojoExecutionException whose message names the file path and keeps the
 * original exception as its cause.
 */
package com.dorsadex.odf.maven.plugin.utils.metadata;

import com.dorsadex.odf.maven.plugin.utils.JsonUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;

public class BundleImportMetadataParser {

    public static final String METADATA_PARSE_ERROR_MESSAGE = "Couldn't parse meta info file = '%s'. " +
            "Property 'metaInfoFile' should contain path to valid meta-info.json file from asset bundle, " +
            "which contains 'USE_CASE_CODE' and 'USE_CASE_VERSION' properties";

    public Map<String, String> parseMetaInfoFile(File metaInfoFile) throws MojoExecutionException {
        try {
            String fileContent = FileUtils.readFileToString(metaInfoFile, StandardCharsets.UTF_8.name());
            return JsonUtils.toMap(fileContent);
        } catch (Exception e) {
            throw new MojoExecutionException(
                    String.format(
                            METADATA_PARSE_ERROR_MESSAGE,
                            metaInfoFile.toPath()
                    ),
                    e
            );
        }
    }

    public BundleMetadata readMetaInfoFile(File metaInfoFile) throws MojoExecutionException {
        return new BundleMetadata(parseMetaInfoFile(metaInfoFile));
    }

}

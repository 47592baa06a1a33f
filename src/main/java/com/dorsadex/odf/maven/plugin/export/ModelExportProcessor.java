/*
 * Contract for pulling a named model into a download folder and unpacking it under a resources
 * path.
 */
package com.dorsadex.odf.maven.plugin.export;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;

public interface ModelExportProcessor {

    void exportModel(String modelName, Path downloadFolder, Path bundleResourcesPath, Duration maxWaitTime) throws IOException;

}

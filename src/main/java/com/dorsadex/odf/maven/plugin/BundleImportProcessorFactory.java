/*
 * Creates processors for the import mojo, which can swap in another factory through its setter.
 */
package com.dorsadex.odf.maven.plugin;

import java.net.URI;

import org.apache.maven.settings.Server;

class BundleImportProcessorFactory {
    BundleImportProcessor newProcessor(Server serverConfig, URI serverUrl) {
        return new BundleImportProcessor(serverConfig, serverUrl);
    }
}

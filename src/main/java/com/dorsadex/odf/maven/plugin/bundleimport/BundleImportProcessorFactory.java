/*
 * Creates import processors; since the mojo builds processors only through it, swapping the
 * factory changes which processor runs.
 */
package com.dorsadex.odf.maven.plugin.bundleimport;

import com.dorsadex.odf.maven.plugin.utils.Timeouts;

import java.net.URI;

import org.apache.maven.settings.Server;

class BundleImportProcessorFactory {
    BundleImportProcessor newProcessor(Server serverConfig, URI serverUrl, Timeouts timeouts) {
        return new BundleImportProcessor(serverConfig, serverUrl, timeouts);
    }

}

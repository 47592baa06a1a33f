/*
 * Creates deletion processors; the drop mojo builds them only through this factory, which its
 * setter can replace.
 */
package com.dorsadex.odf.maven.plugin.drop.datastore;

import java.net.URI;

import org.apache.maven.settings.Server;

public class UseCaseDeleteDataStoreProcessorFactory {
    UseCaseDeleteDataStoreProcessor newProcessor(URI serverUrl, Server serverConfig) {
        return new UseCaseDeleteDataStoreProcessor(serverUrl, serverConfig);
    }
}

/*
 * Creates a new ModelExportProcessorImpl for the given server settings and URL on each call; the
 * mojo obtains its processor here.
 */
package com.dorsadex.odf.maven.plugin.export;

import com.dorsadex.odf.maven.plugin.export.impl.ModelExportProcessorImpl;

import java.net.URI;

import org.apache.maven.settings.Server;

public class ModelExportProcessorFactory {

    public ModelExportProcessor newProcessor(Server serverConfig, URI serverUrl) {
        return new ModelExportProcessorImpl(serverConfig, serverUrl);
    }

}

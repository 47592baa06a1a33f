/*
 * Turns a URL string into a URI that always ends with a slash.
 */
package com.dorsadex.odf.maven.plugin.utils;

import java.net.URI;

public class UriUtil {

    private UriUtil() {
    }

    public static URI getUri(String url) {
        if (!url.endsWith("/")) {
            url = url.concat("/");
        }
        return URI.create(url);
    }
}

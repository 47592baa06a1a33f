/*
 * Immutable holder for three coordinate strings, set once in the constructor and read back through
 * getters.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

/**
 * Maven coordinates of the artifact a configuration came from.
 */
public class ArtifactInfo {

    private final String group;
    private final String name;
    private final String version;

    public ArtifactInfo(String group, String name, String version) {
        this.group = group;
        this.name = name;
        this.version = version;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // Joins the parts with colons, so group g, name comp0 and version 2.0 give g:comp0:2.0; a
        // null part prints as null.
        return group + ":" + name + ":" + version;
    }
}

/*
 * Replaces known placeholders in template text with values from bundle metadata, a datastore name
 * helper and a unique key fixed per handler. One regex finds the placeholders, apply walks its
 * matches, and valueOf picks the value for each one.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.template;

import com.dorsadex.odf.maven.plugin.utils.DatastoreName;
import com.dorsadex.odf.maven.plugin.utils.metadata.BundleMetadata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the {$...} placeholders of a migration template: {$use_case_code}, {$version},
 * {$unique_key} and {$datastore_name:ENTITY}. Any other placeholder is left as it is.
 */
public class RegexpTemplateHandler {

    /**
     * Group 1 holds the whole placeholder name and group 2 only the entity after datastore_name:,
     * so group 2 is non-null just for that form; [^}]+ ends the entity at the first closing brace.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\$(use_case_code|version|unique_key|datastore_name:([^}]+))}");

    private final BundleMetadata metadata;
    private final DatastoreName datastoreName;
    private final String uniqueKey;

    public RegexpTemplateHandler(BundleMetadata metadata, DatastoreName datastoreName, String uniqueKey) {
        this.metadata = metadata;
        this.datastoreName = datastoreName;
        this.uniqueKey = uniqueKey;
    }

    public String apply(String content) {
        final Matcher matcher = PLACEHOLDER.matcher(content);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement makes any $ or backslash in a value literal text instead of a group
            // reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(valueOf(matcher)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private String valueOf(Matcher placeholder) {
        if (placeholder.group(2) != null) {
            // Example: {$datastore_name:doc} yields group 2 "doc", which is handed to
            // fromVersionedPattern.
            return datastoreName.fromVersionedPattern(placeholder.group(2));
        }
        switch (placeholder.group(1)) {
            case "use_case_code":
                return metadata.getUseCaseCode();
            case "version":
                return metadata.getDataModelVersion();
            // The regex admits only three plain names, so this branch is reached only for
            // unique_key.
            default:
                return uniqueKey;
        }
    }
}

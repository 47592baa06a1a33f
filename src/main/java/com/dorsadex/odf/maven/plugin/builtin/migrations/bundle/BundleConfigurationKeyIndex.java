/*
 * Collects every "key" value found in configuration JSON. It searches the "components" array and,
 * recursively, every array nested in any component object at any depth. A key that was already
 * seen, in the same configuration or an earlier one, is not rejected; instead a message naming the
 * key and the supplying artifact is recorded. Both the key set and the message list grow across
 * all addToIndex calls on one instance.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import static com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.BundleConfiguration.COMPONENTS_ELEMENT_NAME;
import static com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.BundleConfiguration.KEY_ELEMENT_NAME;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class BundleConfigurationKeyIndex {

    private final Set<String> uniqueComponentKeys;
    private final List<String> exceptionalCases;

    public BundleConfigurationKeyIndex() {
        this.uniqueComponentKeys = new HashSet<>();
        this.exceptionalCases = new ArrayList<>();
    }

    public void addToIndex(BundleConfiguration configuration) {
        // A configuration without a "components" member is skipped; a member that is not an array
        // makes getAsJsonArray throw.
        Optional.ofNullable(configuration.getConfigurationJson().get(COMPONENTS_ELEMENT_NAME))
                .map(JsonElement::getAsJsonArray)
                .ifPresent(components -> processComponents(components, configuration.getArtifactInfo()));
    }

    private void processComponents(JsonArray components, ArtifactInfo artifactInfo) {
        for (JsonElement element : components) {
            if (element.isJsonObject()) {
                JsonObject jsonObject = element.getAsJsonObject();
                if (jsonObject.get(KEY_ELEMENT_NAME) != null) {
                    // getAsString turns a numeric key such as 123 into "123", so it collides with
                    // the string key "123". A key repeated within a single configuration is
                    // reported as well.
                    String key = jsonObject.get(KEY_ELEMENT_NAME).getAsString();
                    if (uniqueComponentKeys.contains(key)) {
                        exceptionalCases.add(String.format("Element key '%s' provided by configuration of %s already exists",
                                key,
                                artifactInfo));
                    } else {
                        uniqueComponentKeys.add(key);
                    }
                }
                // Every array-valued member is searched, not only "components", so keys inside
                // arrays such as "columns" or "rows" count too.
                jsonObject.entrySet().stream()
                        .map(Map.Entry::getValue)
                        .filter(JsonElement::isJsonArray)
                        .map(JsonElement::getAsJsonArray)
                        .forEach(subComponents -> processComponents(subComponents, artifactInfo));
            } else if (element.isJsonArray()) {
                // Arrays nested directly in arrays are searched as well; primitive elements are
                // ignored.
                processComponents(element.getAsJsonArray(), artifactInfo);
            }
        }
    }

    public List<String> getExceptionalCases() {
        // Returns the live list, so messages added later show up in it.
        return exceptionalCases;
    }
}

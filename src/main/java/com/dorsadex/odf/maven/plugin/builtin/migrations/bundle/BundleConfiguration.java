/*
 * Holds one configuration JSON read from a file, together with the coordinates of the artifact
 * that supplied it and a ComponentDetailsProvider built from those coordinates. Merging another
 * configuration first checks its top-level "components" array. If any element is not a panel, all
 * of them are wrapped into one new panel labelled and keyed by that configuration's provider. The
 * resulting elements are then appended to this configuration's own "components" array. Both JSON
 * trees are changed in place, so merges edit the same objects that getConfigurationJson hands out.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorsadex.odf.maven.plugin.builtin.migrations.ComponentDetailsProvider;
import com.dorsadex.odf.maven.plugin.utils.JsonUtils;

import org.apache.commons.lang3.StringUtils;

public class BundleConfiguration {

    public static final String COMPONENTS_ELEMENT_NAME = "components";
    public static final String KEY_ELEMENT_NAME = "key";
    private static final String PANEL_ELEMENT_TYPE = "panel";

    private final ComponentDetailsProvider componentDetailsProvider;
    private final ArtifactInfo artifactInfo;
    private JsonObject configurationJson;

    public BundleConfiguration(ConfigurationResources bundleConfigurationResources) {
        configurationJson = JsonUtils.toJsonObject(bundleConfigurationResources.getConfigurationFilePath());
        artifactInfo = bundleConfigurationResources.getBcbInfo();
        componentDetailsProvider = new ComponentDetailsProvider(artifactInfo);
    }

    /**
     * The argument's JSON stays wrapped afterwards, because wrapConfiguration edits it rather than
     * a copy.
     */
    public void addComponentConfiguration(BundleConfiguration componentConfiguration) {
        JsonObject componentJsonConfiguration = wrapConfiguration(
                componentConfiguration.getConfigurationJson(),
                componentConfiguration.getComponentDetailsProvider().getConfigurationLabel(),
                componentConfiguration.getComponentDetailsProvider().getConfigurationKey()
        );
        mergeConfigurations(configurationJson, componentJsonConfiguration);
    }

    JsonObject getConfigurationJson() {
        return configurationJson;
    }

    ArtifactInfo getArtifactInfo() {
        return artifactInfo;
    }

    public ComponentDetailsProvider getComponentDetailsProvider() {
        return componentDetailsProvider;
    }

    /**
     * Both objects must hold a "components" array. The new elements go after the existing ones and
     * keep their own order.
     */
    private void mergeConfigurations(JsonObject originalConfiguration, JsonObject componentJsonConfiguration) {
        JsonArray components = originalConfiguration.get(COMPONENTS_ELEMENT_NAME).getAsJsonArray();
        components.addAll(componentJsonConfiguration.get(COMPONENTS_ELEMENT_NAME).getAsJsonArray());
    }

    private JsonObject wrapConfiguration(JsonObject jsonObject, String wrapperLabel, String wrapperKey) {
        // For example, [{type:"panel"},{type:"textfield"}] is not wrapped yet, so both elements
        // move into one new panel, while [{type:"panel"}] is returned unchanged. An empty array
        // counts as wrapped, because the loop finds no element that is not a panel.
        if (!isAlreadyWrapped(jsonObject)) {
            JsonArray components = jsonObject.getAsJsonArray(COMPONENTS_ELEMENT_NAME);
            JsonObject panel = createPanelElement(wrapperLabel, wrapperKey, components);

            JsonArray newComponents = new JsonArray();
            newComponents.add(panel);

            // Replacing the member swaps in the one-element array; the original array object now
            // lives inside the panel.
            jsonObject.remove(COMPONENTS_ELEMENT_NAME);
            jsonObject.add(COMPONENTS_ELEMENT_NAME, newComponents);
        }
        return jsonObject;
    }

    private boolean isAlreadyWrapped(JsonObject jsonObject) {
        JsonArray components = jsonObject.getAsJsonArray(COMPONENTS_ELEMENT_NAME);
        for (JsonElement element : components) {
            if (!isContainerComponent(element)) {
                return false;
            }
        }
        return true;
    }

    private boolean isContainerComponent(JsonElement jsonElement) {
        // Primitives, arrays and null elements are never containers, and neither are objects
        // without a "type".
        if (jsonElement == null || !jsonElement.isJsonObject()) {
            return false;
        }
        JsonElement type = jsonElement.getAsJsonObject().get("type");
        if (type == null) {
            return false;
        }
        // compare the raw string value, not its quoted JSON form
        String typeValue = type.isJsonPrimitive() ? type.getAsString() : type.toString();
        return StringUtils.equals(typeValue, PANEL_ELEMENT_TYPE);
    }

    /**
     * Builds a fixed, non-collapsible panel that holds the given components array as its children.
     */
    private JsonObject createPanelElement(String label, String key, JsonArray components) {
        JsonObject panelObject = new JsonObject();

        panelObject.addProperty("collapsible", false);
        panelObject.addProperty("label", label);
        panelObject.addProperty(KEY_ELEMENT_NAME, key);
        panelObject.addProperty("type", PANEL_ELEMENT_TYPE);
        panelObject.addProperty("input", false);
        panelObject.addProperty("tableView", false);

        panelObject.add(COMPONENTS_ELEMENT_NAME, components);
        return panelObject;
    }
}

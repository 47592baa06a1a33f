/*
 * Pretty-prints JSON text with a shared indenting Gson instance, handing back the input unchanged
 * when it is blank or cannot be parsed.
 */
package com.dorsadex.odf.maven.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import org.apache.commons.lang3.StringUtils;

final class JsonUtils {
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private JsonUtils() {
        // private constructor to hide the implicit public one.
    }

    static String toPrettyJson(String json) {
        // Null, empty or whitespace-only input is returned as is and never reaches the parser.
        if (StringUtils.isBlank(json)) {
            return json;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return gson.toJson(element);
        } catch (JsonSyntaxException ignored) {
            return json;
        }
    }
}

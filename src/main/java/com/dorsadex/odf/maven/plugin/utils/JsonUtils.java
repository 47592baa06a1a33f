/*
 * Converts between JSON text, Gson trees, Java models, string maps and files through one shared
 * Gson instance. That instance writes nulls, leaves HTML characters unescaped and pretty-prints.
 * Depending on the method, bad input is either returned unchanged or reported through an
 * exception.
 */
package com.dorsadex.odf.maven.plugin.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Use {@link Gson} internally
 */
public final class JsonUtils {
    /**
     * The anonymous TypeToken subclass keeps the Map<String, String> generic type at runtime, so
     * Gson can build a typed map.
     */
    public static final Type TYPE_MAP_STRING_STRING = new TypeToken<Map<String, String>>() {
    }.getType();

    private static final Gson gson = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    private JsonUtils() {
    }

    /**
     * Null, empty or whitespace-only input and text that is not valid JSON are returned as given
     * rather than failing.
     */
    public static String toPrettyJson(String json) {
        if (StringUtils.isBlank(json)) {
            return json;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return toPrettyJson(element);
        } catch (JsonSyntaxException ignored) {
            return json;
        }
    }

    public static String toPrettyJson(JsonElement jsonElement) {
        try {
            return gson.toJson(jsonElement);
        } catch (JsonSyntaxException ignored) {
            return "";
        }
    }

    /**
     * Syntax errors become a checked IOException; other Gson failures propagate unchanged.
     */
    public static <T> T toModel(String content, Class<T> clazz) throws IOException {
        try {
            return gson.fromJson(content, clazz);
        } catch (JsonSyntaxException e) {
            throw new IOException("Unable to convert json to java object", e);
        }
    }

    /**
     * Reads the whole file as UTF-8, and read errors become an unchecked RuntimeException. A
     * top-level value that is not an object fails in getAsJsonObject instead.
     */
    public static JsonObject toJsonObject(Path jsonFilePath) {
        try {
            String content = new String(Files.readAllBytes(jsonFilePath), StandardCharsets.UTF_8);
            return JsonParser.parseString(content).getAsJsonObject();
        } catch (IOException e) {
            throw new RuntimeException("Unable to read json file", e);
        }
    }

    public static JsonObject toJsonObject(Object model) {
        return gson.toJsonTree(model).getAsJsonObject();
    }

    public static Map<String, String> toMap(String content) {
        return gson.fromJson(content, TYPE_MAP_STRING_STRING);
    }

    /**
     * Writes pretty-printed UTF-8, creating the file or replacing any existing content.
     */
    public static void saveToFile(Path filePath, JsonObject configurationJson) throws IOException {
        String prettyJson = gson.toJson(configurationJson);
        Files.write(filePath, prettyJson.getBytes(StandardCharsets.UTF_8));
    }
}

package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;

/**
 * Reads and rewrites xsi:schemaLocation, which lists namespaces and locations alternately.
 */
public class SchemaLocationUtils {

    private SchemaLocationUtils() {
    }

    /**
     * Updates schema location property:
     *
     * <pre>
     * <blockquote>{@code
     *     <dbchangelog
     *         xmlns="http://www.liquibase.org/xml/ns/dbchangelog"
     *         xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
     *         xsi:schemaLocation="http://www.liquibase.org/xml/ns/dbchangelog http://old/dbchangelog.xsd">
     *        <changeSet/>
     *    </dbchangelog>
     * }</blockquote>
     * </pre>
     *
     * to
     *
     * <pre><blockquote>{@code
     *     <dbchangelog
     *         xmlns="http://www.liquibase.org/xml/ns/dbchangelog"
     *         xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
     *         xsi:schemaLocation="http://www.liquibase.org/xml/ns/dbchangelog http://new/dbchangelog.xsd">
     *        <changeSet/>
     *    </dbchangelog>
     * }</blockquote></pre>
     *
     * @param content - raw XML content
     * @param schemas - map of schema namespace to location
     * @return updated XML content
     */
    public static String updateSchemaLocationProperty(String content, Map<String, String> schemas) {
        Optional<String> schemaLocation = findSchemaLocationPropertyValue(content);

        if (!schemaLocation.isPresent()) {
            throw new IllegalStateException("Can not find schema location property value");
        }

        // Rebuilds the value from the map, so entry order follows the map's iteration order and
        // not the original.
        return content.replaceFirst(Pattern.quote(schemaLocation.get()),
                schemas.entrySet().stream()
                        .map(entry -> String.format("%s %s", entry.getKey(), entry.getValue()))
                        .collect(Collectors.joining(" "))
        );
    }

    /**
     * Reads schema namespaces and locations from schema location property.
     *
     * @param content - raw XML content
     * @return map of schema namespace to location
     */
    public static Map<String, String> getSchemas(String content) {
        // Content without a schemaLocation gives an empty, immutable map, which the caller can't
        // add to.
        return findSchemaLocationPropertyValue(content)
                .map(SchemaLocationUtils::parseSchemaLocation)
                .orElse(Collections.emptyMap());
    }

    /**
     * Reads schema namespaces and locations from schema location property.
     *
     * @param document a document
     * @return map of schema namespace to location
     */
    public static Map<String, String> getSchemas(Document document) {
        // Only the root element is searched, and any attribute whose name ends with schemaLocation
        // counts, whatever its prefix.
        NamedNodeMap attributes = document.getDocumentElement().getAttributes();

        for (int index = 0; index < attributes.getLength(); index++) {
            Attr attribute = (Attr) attributes.item(index);
            if (attribute.getName().endsWith("schemaLocation")) {
                return parseSchemaLocation(attribute.getValue());
            }
        }

        return Collections.emptyMap();
    }

    public static boolean isRelativeUri(String uri) {
        try {
            // Anything URL can parse counts as absolute; other values fall back to URI.isAbsolute,
            // e.g. "xsd/a.xsd" is relative.
            new URL(uri).toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            try {
                return !new URI(uri).isAbsolute();
            } catch (URISyntaxException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return false;
    }

    private static Optional<String> findSchemaLocationPropertyValue(String content) {
        // DOTALL lets the greedy ".*" span lines, so when several schemaLocation attributes exist
        // the last one is found.
        Matcher matcher = Pattern.compile("^.*schemaLocation=\"([^\"]*)\".*$", Pattern.DOTALL | Pattern.MULTILINE)
                .matcher(content);

        return matcher.find() ? Optional.of(matcher.group(1)) : Optional.empty();
    }

    private static Map<String, String> parseSchemaLocation(String schemaLocationString) {
        // Namespace and location alternate, separated by any run of whitespace
        String[] split = schemaLocationString.trim().split("\\s+");
        // With an odd number of tokens the last one is dropped, and a repeated namespace makes
        // toMap throw.
        return IntStream.range(0, split.length / 2).boxed()
                .collect(Collectors.toMap(index -> split[index * 2],
                        index -> split[(index * 2) + 1]));
    }
}

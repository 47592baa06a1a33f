package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import java.io.Closeable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * An XML file parsed into a namespace-aware DOM; save() writes the DOM back to the same file.
 */
class XmlDocument implements Closeable {

    private final Path filePath;
    private final Document document;

    XmlDocument(Path filePath) {
        this.filePath = filePath;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Required for the namespace lookups below; without it nodes have no local name, and
            // getElementsByTagNameNS and the root's namespace URI find nothing.
            factory.setNamespaceAware(true);
            this.document = factory.newDocumentBuilder().parse(filePath.toFile());
        } catch (Exception e) {
            // Any parser or I/O failure becomes unchecked, with the file path in the message.
            throw new IllegalStateException(String.format("Unable to parse '%s'", filePath), e);
        }
    }

    Document getDocument() {
        return document;
    }

    Element getRootElement() {
        return document.getDocumentElement();
    }

    /**
     * Matches the local name, so prefixed and unprefixed tags are both found.
     */
    List<Node> getNodesByTagName(String tagName) {
        final NodeList nodes = document.getElementsByTagNameNS("*", tagName);
        final List<Node> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i));
        }
        return result;
    }

    /**
     * Nodes from another document must be imported before they can be inserted here; the returned
     * nodes belong to this document.
     */
    List<Node> importNodes(Collection<Node> nodes, boolean deep) {
        return nodes.stream()
                .map(node -> document.importNode(node, deep))
                .collect(Collectors.toList());
    }

    Text createTextNode(String text) {
        return document.createTextNode(text);
    }

    /**
     * The new element takes the root's namespace, so it is written without an empty xmlns.
     */
    Element createTag(String tagName) {
        return document.createElementNS(getRootElement().getNamespaceURI(), tagName);
    }

    void save() {
        try {
            final var transformer = TransformerFactory.newInstance().newTransformer();
            // The output is always UTF-8, whatever encoding the parsed file declared.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Overwrites the file that was parsed, in place.
            transformer.transform(new DOMSource(document), new StreamResult(filePath.toFile()));
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Unable to save '%s'", filePath), e);
        }
    }

    @Override
    public void close() {
        // The file is read whole when parsed, so nothing stays open.
    }
}

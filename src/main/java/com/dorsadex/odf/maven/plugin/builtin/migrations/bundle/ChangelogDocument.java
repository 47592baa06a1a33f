/*
 * Reads the "changeSet" elements of a changelog held in an XmlDocument, using their "id"
 * attribute. It can also append changeSet nodes taken from another document to the end of the root
 * element. save and close are passed on to the XmlDocument, so callers open it with
 * try-with-resources.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ChangelogDocument implements AutoCloseable {

    private final XmlDocument xmlDocument;

    public ChangelogDocument(Path filePath) {
        xmlDocument = new XmlDocument(filePath);
    }

    /**
     * changeSets without an id attribute are skipped. Duplicate ids are kept, in document order.
     */
    public List<String> getChangeSetIds() {
        return xmlDocument.getNodesByTagName("changeSet").stream()
                .map(ChangelogDocument::readIdAttr)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * The returned nodes belong to this document's DOM, in document order.
     */
    public List<Node> getNodesByIds(Collection<String> ids) {
        return xmlDocument.getNodesByTagName("changeSet").stream()
                .filter(node -> containsNodeAttr(ids, node))
                .collect(Collectors.toList());
    }

    public void appendLast(Collection<Node> newNodes) {
        // The DOM rejects appending nodes owned by another document, so they are imported into
        // this one first.
        List<Node> importedNodes = xmlDocument.importNodes(newNodes, true);
        Element rootElement = xmlDocument.getRootElement();
        // Only one indentation text node is added, before the first appended node; the new nodes
        // follow each other without whitespace between them.
        rootElement.appendChild(xmlDocument.createTextNode("    "));
        importedNodes.forEach(rootElement::appendChild);
    }

    public void save() {
        xmlDocument.save();
    }

    @Override
    public void close() throws IOException {
        xmlDocument.close();
    }

    private static boolean containsNodeAttr(Collection<String> ids, Node node) {
        return readIdAttr(node)
                .filter(ids::contains)
                .isPresent();
    }

    private static Optional<String> readIdAttr(Node node) {
        // getAttributes returns null for nodes that are not elements, so such nodes yield an empty
        // Optional.
        return Optional.ofNullable(node.getAttributes())
                .map(attrs -> attrs.getNamedItem("id"))
                .map(Node::getTextContent);
    }
}

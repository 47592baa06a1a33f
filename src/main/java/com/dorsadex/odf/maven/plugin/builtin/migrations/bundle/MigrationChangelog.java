/*
 * Wraps the changelog XML in a bundle root folder and edits its list of include elements, each
 * naming a migration file by a path relative to that folder. A migration is registered in one of
 * three places: just before the include naming records.xml, right after a given node, or at the
 * top of the root element. Registering a path that is already listed first removes its old
 * include, so each path appears once. Edits stay in the in-memory document until close writes it
 * out, so callers must close the instance, e.g. with try-with-resources, for changes to persist.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import static com.dorsadex.odf.maven.plugin.builtin.migrations.bundle.AssetBundleStructureConstants.CHANGELOG_FILE_NAME;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class MigrationChangelog implements Closeable {

    @SuppressWarnings("SpellCheckingInspection")
    private static final String RECORDS_FILE_NAME = "records.xml";
    private static final String INCLUDE_TAG_NAME = "include";

    private final Path rootFolder;
    private final XmlDocument xmlDocument;

    /**
     * rootFolder is the base that include paths are made relative to, and every file handed to the
     * register methods must lie under it.
     */
    MigrationChangelog(Path rootFolder) {
        this.rootFolder = rootFolder;

        Path changeLogFile = rootFolder.resolve(CHANGELOG_FILE_NAME);
        this.xmlDocument = new XmlDocument(changeLogFile);
    }

    Document getDocument() {
        return xmlDocument.getDocument();
    }

    /**
     * Copies migration to the bundle root folder and registers it before existing <code>records.xml</code>
     *
     * @param srcFile - migration source XML file
     * @return <code>include</code> node
     */
    Node copyAndRegisterLast(Path srcFile) {
        // Files.copy without a replace option throws if a file of the same name already exists in
        // the root folder; copyToBundle rethrows that as IllegalStateException.
        Path targetFile = copyToBundle(srcFile);
        return insertBeforeRecords(targetFile);
    }

    /**
     * Registers migration after given node
     *
     * @param targetFile - target XML migration file
     * @param targetNode - insert after this node
     * @return <code>include</code> node
     */
    Node registerAfter(Path targetFile, Node targetNode) {
        return insertAfter(targetFile, targetNode);
    }

    /**
     * Registers migration first
     *
     * @param targetFile - target XML migration file
     * @return <code>include</code> node
     */
    Node registerFirst(Path targetFile) {
        // A null target makes insertAfter put the new include before the root's current first
        // child, whatever kind of node that is.
        return insertAfter(targetFile, null);
    }

    /**
     * Returns first child.
     * <p>
     * Note: it may be <code>include</code> node or <code>changeSet</code>
     */
    Node getFirstChild() {
        return xmlDocument.getRootElement().getFirstChild();
    }

    /**
     * Returns first matching <code>include</code> node
     */
    Optional<Node> getFirstInclude() {
        List<Node> nodes = xmlDocument.getNodesByTagName(INCLUDE_TAG_NAME);
        return nodes.isEmpty() ? Optional.empty() : Optional.of(nodes.get(0));
    }

    /**
     * Saves changes to {@code _changelist.xml}
     */
    @Override
    public void close() throws IOException {
        // Saving comes before closing so the edited DOM is written out while the document is still
        // usable.
        xmlDocument.save();
        xmlDocument.close();
    }

    private Path copyToBundle(Path srcFile) {
        try {
            // The copy keeps the source file name and lands directly in the root folder, so
            // relativizeFile later yields just that file name.
            return Files.copy(srcFile, rootFolder.resolve(srcFile.getFileName()));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to copy migration to asset bundle", e);
        }
    }

    private Node insertBeforeRecords(Path file) {
        Node targetNode = findRecordsNode();
        Element newNode = createNewElement(relativizeFile(file));

        // findRecordsNode throws when no records.xml include exists, so insertBefore never gets a
        // null reference here, which in DOM would append at the end.
        xmlDocument.getRootElement().insertBefore(newNode, targetNode);
        return newNode;
    }

    private Node insertAfter(Path file, Node targetNode) {
        Path relativePath = relativizeFile(file);
        // An existing include for the same relative path is detached first, so moving a file never
        // leaves a duplicate entry; the whitespace text node after it goes too, so indentation
        // does not pile up.
        Optional<Node> fileNode = findNodeByPath(relativePath);
        if (fileNode.isPresent()) {
            Node nodeByPath = fileNode.get();
            cleanEmptySibling(nodeByPath);
            nodeByPath.getParentNode().removeChild(nodeByPath);
        }
        Element newNode = createNewElement(relativePath);

        if (targetNode == null) {
            xmlDocument.getRootElement().insertBefore(newNode, xmlDocument.getRootElement().getFirstChild());
        } else {
            // DOM insertBefore with a null next sibling appends, so inserting after the last child
            // still works.
            targetNode.getParentNode().insertBefore(newNode, targetNode.getNextSibling());
        }
        return newNode;
    }

    private Element createNewElement(Path path) {
        Element element = xmlDocument.createTag(INCLUDE_TAG_NAME);
        element.setAttribute("relativeToChangelogFile", Boolean.TRUE.toString());
        // Windows-style separators are stored as forward slashes, e.g. sub\a.xml becomes
        // sub/a.xml.
        element.setAttribute("file", path.toString().replace("\\", "/"));
        return element;
    }

    private Path relativizeFile(Path file) {
        // Path.startsWith compares whole name elements, so /bundle-x/a.xml is not inside /bundle;
        // both paths must also share the same form, absolute or relative, to match.
        if (!file.startsWith(rootFolder)) {
            throw new IllegalStateException(String.format("Migration file '%s' must reside in '%s' directory, but was not",
                    file, rootFolder));
        }
        return rootFolder.relativize(file);
    }

    private void cleanEmptySibling(Node node) {
        Node sibling = node.getNextSibling();
        // Only a whitespace-only text node is removed; a comment or element following the include
        // stays.
        if (sibling != null && sibling.getNodeType() == Node.TEXT_NODE && StringUtils.isBlank(sibling.getNodeValue())) {
            sibling.getParentNode().removeChild(sibling);
        }
    }

    private Node findRecordsNode() {
        // Matches a file value equal to records.xml ignoring case, so a value such as
        // sub/records.xml does not match.
        return findIncludeNode(RECORDS_FILE_NAME::equalsIgnoreCase)
                .orElseThrow(() -> new IllegalStateException(
                        String.format("'%s' must contain '<include>' node for '%s' file, but cannot be found",
                                CHANGELOG_FILE_NAME,
                                RECORDS_FILE_NAME)));
    }

    private Optional<Node> findNodeByPath(Path filePath) {
        // The stored value goes through Paths.get before comparing, so both sides are compared as
        // parsed paths rather than raw strings.
        return findIncludeNode(value -> value != null && Paths.get(value).equals(filePath));
    }

    private Optional<Node> findIncludeNode(Predicate<String> valueFilter) {
        // Returns the first include, in getNodesByTagName order, whose file attribute passes the
        // filter; includes without a file attribute are skipped.
        for (Node node : xmlDocument.getNodesByTagName(INCLUDE_TAG_NAME)) {
            if (node.hasAttributes()) {
                Node fileAttr = node.getAttributes().getNamedItem("file");
                if (fileAttr != null && valueFilter.test(fileAttr.getNodeValue())) {
                    return Optional.of(node);
                }
            }
        }
        return Optional.empty();
    }
}

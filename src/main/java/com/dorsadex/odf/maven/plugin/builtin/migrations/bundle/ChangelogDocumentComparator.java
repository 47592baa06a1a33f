/*
 * Finds the changesets present in one changelog but not in another by comparing their id lists. It
 * returns the source document's nodes for the new ids. Both documents are opened and closed within
 * the single call.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

class ChangelogDocumentComparator {

    private static final Logger logger = LoggerFactory.getLogger(ChangelogDocumentComparator.class);

    /**
     * Returns all changesets which are in srcFile, but not in targetFile.
     * Comparison is based on changesetId
     */
    List<Node> getNewChangesets(Path srcFile, Path targetFile) {
        try (ChangelogDocument srcDoc = new ChangelogDocument(srcFile);
             ChangelogDocument targetDoc = new ChangelogDocument(targetFile)) {
            List<String> srcIds = srcDoc.getChangeSetIds();
            logger.debug("'{}' file has following changeSet IDs: {}", srcFile, srcIds);

            List<String> targetIds = targetDoc.getChangeSetIds();
            logger.debug("'{}' file has following changeSet IDs: {}", targetFile, targetIds);

            // removeAll drops every occurrence of any id also found in the target, keeping the
            // source order. For example, source [a,b,c] against target [b] gives [a,c].
            List<String> newIds = new ArrayList<>(srcIds);
            newIds.removeAll(targetIds);

            if (newIds.isEmpty()) {
                logger.info("'{}' file has same changeSet IDs as '{}'", srcFile, targetFile);
                return Collections.emptyList();
            } else {
                logger.info("Found new changeSet IDs: {}", newIds);
                // These nodes belong to srcDoc's DOM, and srcDoc is closed when the try block
                // exits.
                return srcDoc.getNodesByIds(newIds);
            }
        } catch (IOException e) {
            // Of the calls made here, only close declares IOException; the error is rethrown
            // unchecked with both paths in the message.
            throw new UncheckedIOException(String.format("Error occurred while comparing '%s' with '%s'",
                    srcFile, targetFile), e);
        }
    }
}

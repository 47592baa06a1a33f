/*
 * Orders migration templates so each comes after every template named in its requirements,
 * matching requirements by template name. The constructor does all the work, inserting each
 * template recursively: its requirements are placed first, a template with no requirements goes to
 * the front, and a dependent is inserted right after whichever of its requirements sits furthest
 * back. Only direct two-way cycles raise an error.
 */
package com.dorsadex.odf.maven.plugin.builtin.migrations.bundle;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

class MigrationTemplateSorter {

    private final LinkedList<MigrationTemplateInfo> originalTemplates;
    private final LinkedList<MigrationTemplateInfo> sortedTemplates = new LinkedList<>();

    MigrationTemplateSorter(Collection<MigrationTemplateInfo> originalTemplates) {
        this.originalTemplates = new LinkedList<>(originalTemplates);
        originalTemplates.forEach(templateInfo -> putIntoSorted(templateInfo, templateInfo));
    }

    List<MigrationTemplateInfo> getSorted() {
        return sortedTemplates;
    }

    private void putIntoSorted(MigrationTemplateInfo template, MigrationTemplateInfo requester) {
        if (sortedTemplates.contains(template)) {
            return;
        }

        List<String> requires = template.getRequires();

        if (requires.isEmpty()) {
            // Pushing to the front reverses independent templates, e.g. inputs A then B give B, A;
            // it cannot put a requirement after its dependent.
            sortedTemplates.addFirst(template);
        } else {
            MigrationTemplateInfo latest = getLatestInCollection(template, requires, requester);
            putIntoSortedAfter(template, latest);
        }
    }

    private MigrationTemplateInfo getLatestInCollection(MigrationTemplateInfo dependent, List<String> requires, MigrationTemplateInfo requester) {
        List<MigrationTemplateInfo> requiredTemplates = requires.stream()
                .map(this::findByName)
                .collect(Collectors.toList());

        for (MigrationTemplateInfo requiredTemplate : requiredTemplates) {
            // A requirement that itself requires this template, or the one that started the chain,
            // closes a cycle; other longer cycles are not checked.
            MigrationTemplateInfo cycleStart = requiredTemplate.getRequires().contains(dependent.getTemplateName()) ? dependent : requester;
            if (requiredTemplate.getRequires().contains(cycleStart.getTemplateName())) {
                throw new IllegalStateException(String.format("Cyclic dependency detected: '%1$s' requires '%2$s' and '%2$s' requires '%1$s'",
                        cycleStart.getTemplateName(),
                        requiredTemplate.getTemplateName()));
            }
            // Each requirement is placed before its dependent, so its index exists when the
            // furthest one is picked below.
            putIntoSorted(requiredTemplate, requester);
        }

        // Keyed by list position, the last key picks the requirement furthest back, e.g.
        // requirements at indexes 0 and 2 give the one at 2, so the dependent lands after all of
        // them.
        SortedMap<Integer, MigrationTemplateInfo> indexedMap = new TreeMap<>();
        for (MigrationTemplateInfo template : requiredTemplates) {
            int index = sortedTemplates.indexOf(template);
            indexedMap.put(index, template);
        }

        return indexedMap.get(indexedMap.lastKey());
    }

    private void putIntoSortedAfter(MigrationTemplateInfo template, MigrationTemplateInfo putAfter) {
        if (!sortedTemplates.contains(template)) {
            // putAfter is always present here, since every requirement was placed before this
            // call.
            int index = sortedTemplates.indexOf(putAfter) + 1;
            sortedTemplates.add(index, template);
        }
    }

    /**
     * Matches names exactly and returns the first template with that name; a missing name throws
     * NoSuchElementException and stops the sort.
     */
    private MigrationTemplateInfo findByName(String name) {
        for (MigrationTemplateInfo template : originalTemplates) {
            if (name.equals(template.getTemplateName())) {
                return template;
            }
        }
        throw new NoSuchElementException(String.format("Required '%s' template is missing", name));
    }
}

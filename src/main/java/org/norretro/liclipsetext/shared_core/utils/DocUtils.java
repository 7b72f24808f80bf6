/*
 * Collects every content type a document declares across all of its partitionings, with each type
 * listed once.
 */
package org.norretro.liclipsetext.shared_core.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.text.BadPartitioningException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;

public class DocUtils {

    /**
     * @return the legal content types of the default partitioning and of every other partitioning of the document.
     */
    public static String[] getAllDocumentContentTypes(IDocument doc) throws BadPartitioningException {
        // The LinkedHashSet drops types shared by several partitionings while keeping first-seen
        // order, so the default partitioning's types come first.
        Set<String> contentTypes = new LinkedHashSet<>(Arrays.asList(doc.getLegalContentTypes()));
        // A document without IDocumentExtension3 yields only its default partitioning's types.
        if (doc instanceof IDocumentExtension3) {
            IDocumentExtension3 ext = (IDocumentExtension3) doc;
            for (String partitioning : ext.getPartitionings()) {
                contentTypes.addAll(Arrays.asList(ext.getLegalContentTypes(partitioning)));
            }
        }
        return contentTypes.toArray(new String[0]);
    }
}

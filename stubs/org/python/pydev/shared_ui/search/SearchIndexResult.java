// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui.search;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;

/**
 * The matches of an index search (their elements are the IFiles searched).
 */
public class SearchIndexResult extends AbstractTextSearchResult {

    private final AbstractSearchIndexQuery query;

    public SearchIndexResult(AbstractSearchIndexQuery searchIndexQuery) {
        this.query = searchIndexQuery;
    }

    @Override
    public String getLabel() {
        return query.getLabel() + ": '" + query.text + "' - " + getMatchCount() + " matches";
    }

    @Override
    public String getTooltip() {
        return getLabel();
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public ISearchQuery getQuery() {
        return query;
    }

    @Override
    public IEditorMatchAdapter getEditorMatchAdapter() {
        return null;
    }

    @Override
    public IFileMatchAdapter getFileMatchAdapter() {
        return null;
    }
}

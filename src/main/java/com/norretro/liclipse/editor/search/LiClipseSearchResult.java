/*
 * Search result type for LiClipseSearchIndexQuery, a distinct subclass of SearchIndexResult that
 * the query casts to.
 */
package com.norretro.liclipse.editor.search;

import org.python.pydev.shared_ui.search.AbstractSearchIndexQuery;
import org.python.pydev.shared_ui.search.SearchIndexResult;

public class LiClipseSearchResult extends SearchIndexResult {

    public LiClipseSearchResult(AbstractSearchIndexQuery searchIndexQuery) {
        super(searchIndexQuery);
    }

}

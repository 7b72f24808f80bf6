// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui.search;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.search.ui.IQueryListener;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.norretro.liclipsetext.shared_core.log.Log;

/**
 * Removes the matches of the workspace files deleted from the result, until its query is removed
 * from the search view.
 */
public class SearchResultUpdater implements IResourceChangeListener, IQueryListener {

    private final AbstractTextSearchResult result;

    public SearchResultUpdater(AbstractTextSearchResult result) {
        this.result = result;
        NewSearchUI.addQueryListener(this);
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
    }

    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        try {
            event.getDelta().accept(delta -> {
                if (delta.getKind() == IResourceDelta.REMOVED) {
                    result.removeMatches(result.getMatches(delta.getResource()));
                }
                return true;
            });
        } catch (CoreException e) {
            Log.log(e);
        }
    }

    @Override
    public void queryRemoved(ISearchQuery query) {
        if (query == result.getQuery()) {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
            NewSearchUI.removeQueryListener(this);
        }
    }

    @Override
    public void queryAdded(ISearchQuery query) {
    }

    @Override
    public void queryStarting(ISearchQuery query) {
    }

    @Override
    public void queryFinished(ISearchQuery query) {
    }
}

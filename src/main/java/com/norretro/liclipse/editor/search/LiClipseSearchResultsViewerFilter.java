/*
 * Decides whether a leaf of the search results tree passes the user's path filter. A match is
 * first reduced to its line element, and tree node wrappers of either type are unwrapped. The full
 * path of the line element's parent file is then tested against the inherited stringMatcher
 * through filterMatches.
 */
package com.norretro.liclipse.editor.search;

import org.eclipse.jface.viewers.Viewer;
import org.python.pydev.shared_core.structure.TreeNode;
import org.python.pydev.shared_ui.search.AbstractSearchResultsViewerFilter;

public class LiClipseSearchResultsViewerFilter extends AbstractSearchResultsViewerFilter {

    public LiClipseSearchResultsViewerFilter(String text, boolean wholeWord) {
        super(text, wholeWord);
    }

    @Override
    public boolean isLeafMatch(Viewer viewer, Object element) {
        if (element instanceof LiClipseModuleMatch) {
            // Use the line element as the basis for matching.
            LiClipseModuleMatch moduleMatch = (LiClipseModuleMatch) element;
            element = moduleMatch.getLineElement();
        }

        if (element instanceof TreeNode) {
            TreeNode t = (TreeNode) element;
            element = t.data;
        }
        if (element instanceof org.norretro.liclipsetext.shared_core.structure.TreeNode) {
            org.norretro.liclipsetext.shared_core.structure.TreeNode t = (org.norretro.liclipsetext.shared_core.structure.TreeNode) element;
            element = t.data;
        }
        if (element instanceof LiClipseModuleLineElement) {
            LiClipseModuleLineElement item = (LiClipseModuleLineElement) element;
            // The leading slash is dropped so that patterns are written like proj/pack/file.ext;
            // for example, /proj/pack/a.py becomes proj/pack/a.py before matching.
            String path = item.getParent().getFullPath().toString();
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (filterMatches(path, this.stringMatcher)) {
                return true;
            }
        }
        // Elements that do not resolve to a line element never match as leaves.
        return false;
    }
}

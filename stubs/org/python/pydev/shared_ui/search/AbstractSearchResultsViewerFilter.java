// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui.search;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Keeps the leaves of the result tree that isLeafMatch accepts and the nodes above them.
 */
public abstract class AbstractSearchResultsViewerFilter extends ViewerFilter {

    public interface IMatcher {

        boolean match(String text);
    }

    protected final IMatcher stringMatcher;

    public AbstractSearchResultsViewerFilter(String text, boolean wholeWord) {
        this.stringMatcher = createMatcher(text, wholeWord);
    }

    /**
     * @return a matcher of comma separated patterns, with * (any string) and ? (any char): a text
     * matches if it matches one of the patterns (or there are only negated ones) and none of the
     * patterns starting with !. With wholeWord a pattern must match the whole text, else a part.
     */
    public static IMatcher createMatcher(String text, boolean wholeWord) {
        final List<Pattern> patterns = new ArrayList<>();
        final List<Pattern> negated = new ArrayList<>();
        for (String part : ScopeAndData.separateSetFromCommas(text)) {
            boolean negate = part.startsWith("!");
            String regex = StringMatcherWithIndexSemantics.toRegex(negate ? part.substring(1) : part, ".*", ".");
            (negate ? negated : patterns).add(Pattern.compile(wholeWord ? regex : ".*" + regex + ".*", Pattern.DOTALL));
        }
        return new IMatcher() {

            @Override
            public boolean match(String text) {
                for (Pattern pattern : negated) {
                    if (pattern.matcher(text).matches()) {
                        return false;
                    }
                }
                for (Pattern pattern : patterns) {
                    if (pattern.matcher(text).matches()) {
                        return true;
                    }
                }
                return patterns.isEmpty();
            }
        };
    }

    public static boolean filterMatches(String text, IMatcher matcher) {
        return matcher.match(text);
    }

    public abstract boolean isLeafMatch(Viewer viewer, Object element);

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        Object[] children = ((ITreeContentProvider) ((StructuredViewer) viewer).getContentProvider())
                .getChildren(element);
        if (children.length == 0) {
            return isLeafMatch(viewer, element);
        }
        for (Object child : children) {
            if (select(viewer, element, child)) {
                return true;
            }
        }
        return false;
    }
}

// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui.search;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.eclipse.search.ui.ISearchQuery;

public abstract class AbstractSearchIndexQuery implements ISearchQuery {

    final String text;
    private final boolean isCaseSensitive;
    private final boolean isWholeWord;
    protected final ScopeAndData scopeAndData;

    public AbstractSearchIndexQuery(SearchIndexData data) {
        this.text = data.text;
        this.isCaseSensitive = data.isCaseSensitive;
        this.isWholeWord = data.isWholeWord;
        this.scopeAndData = new ScopeAndData(data.scope, data.scopeData);
    }

    @Override
    public boolean canRerun() {
        return true;
    }

    @Override
    public boolean canRunInBackground() {
        return true;
    }

    public StringMatcherWithIndexSemantics createStringMatcher() {
        return new StringMatcherWithIndexSemantics(text, isCaseSensitive, isWholeWord);
    }

    /**
     * @return index patterns of the contents field that a file holding the text matches (any of
     * them): "*word*" for each run of ASCII letters, digits and _ in the text, lower case (as
     * indexed); none when the text has no such run.
     */
    public Set<String> makeTextFieldPatternsToSearchFromText() {
        Set<String> ret = new HashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^a-z0-9_]+")) {
            if (word.length() > 0) {
                ret.add("*" + word + "*");
            }
        }
        return ret;
    }
}

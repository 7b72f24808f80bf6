// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui.search;

/**
 * What the search page asks for: the text, how to match it, the scope (0 paths, 1 projects, 2
 * workspace, 3 open editors, 4 external folders) with its data and the file name pattern.
 */
public class SearchIndexData {

    public final String text;
    public final boolean isCaseSensitive;
    public final boolean isWholeWord;
    public final int scope;
    public final String scopeData;
    public final String filenamePattern;

    public SearchIndexData(String text, boolean isCaseSensitive, boolean isWholeWord, int scope, String scopeData,
            String filenamePattern) {
        this.text = text;
        this.isCaseSensitive = isCaseSensitive;
        this.isWholeWord = isWholeWord;
        this.scope = scope;
        this.scopeData = scopeData;
        this.filenamePattern = filenamePattern;
    }
}

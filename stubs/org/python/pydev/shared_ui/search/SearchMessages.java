// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui.search;

public class SearchMessages {

    public static final String SearchPage_caseSensitive = "&Case sensitive";
    public static final String SearchPage_wholeWord = "&Whole word";
}

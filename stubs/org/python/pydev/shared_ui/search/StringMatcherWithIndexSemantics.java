// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the searched text in a line, as the index search understands it: * is any string and ? is
 * any char (both within a line), the rest is literal; optionally case sensitive and as a whole
 * word.
 */
public class StringMatcherWithIndexSemantics {

    public static class Position {

        private final int start;
        private final int end;

        private Position(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    private final Pattern pattern;

    public StringMatcherWithIndexSemantics(String text, boolean caseSensitive, boolean wholeWord) {
        String regex = toRegex(text, "[^\\r\\n]*", "[^\\r\\n]");
        if (wholeWord) {
            regex = "(?<!\\w)" + regex + "(?!\\w)";
        }
        pattern = Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * @return the first non-empty match starting at or after the offset, or null.
     */
    public Position find(String text, int offset) {
        Matcher matcher = pattern.matcher(text);
        while (offset <= text.length() && matcher.find(offset)) {
            if (matcher.end() > matcher.start()) {
                return new Position(matcher.start(), matcher.end());
            }
            offset = matcher.start() + 1;
        }
        return null;
    }

    /**
     * @return the regular expression of a text with the wildcards * and ? (given as anyString and
     * anyChar); the rest is quoted.
     */
    static String toRegex(String text, String anyString, String anyChar) {
        StringBuilder buf = new StringBuilder();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '*' || c == '?') {
                if (i > start) {
                    buf.append(Pattern.quote(text.substring(start, i)));
                }
                buf.append(c == '*' ? anyString : anyChar);
                start = i + 1;
            }
        }
        if (start < text.length()) {
            buf.append(Pattern.quote(text.substring(start)));
        }
        return buf.toString();
    }
}
